package com.weldania.lguipankterbaruofln;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * The tags of a track's file: artist, album and genre.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String genre;

    /**
     * A tag that lacks a field gives "" for it.
     */
    private TrackInfo(String artist, String album, String genre)
    {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.genre = genre == null ? "" : genre;
    }

    /**
     * Reads the ID3v2 tag of an MP3 file, else its ID3v1 tag; null when it has neither.
     *
     * @throws IOException when the file can't be read as MP3
     */
    static TrackInfo read(String path) throws IOException
    {
        try
        {
            Mp3File file = new Mp3File(path);
            ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.hasId3v1Tag() ? file.getId3v1Tag() : null;
            return tag == null ? null : new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription());
        }
        // mp3agic fails on a file shorter than a tag with IllegalArgumentException
        catch(UnsupportedTagException | InvalidDataException | IllegalArgumentException e)
        {
            throw new IOException(path, e);
        }
    }
}
