/*
 * Receives TrackInfo for an AudioItem and copies its artist, album and album-artist names into the
 * activity, using empty strings when no info arrived, before showing the info and replacing dialog
 * 3 with dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class TrackInfoCallback
    implements TrackInfoListener
{

    final AudioItem item;

    final Audioplayer_1600055893_a6a8c71efd activity;

    TrackInfoCallback(Audioplayer_1600055893_a6a8c71efd activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.onTrackChanged();
        activity.currentArtworkId = item.artworkId;
        if(trackinfo != null)
        {
            activity.currentArtistName = trackinfo.artist;
            activity.currentAlbumName = trackinfo.album;
            activity.currentAlbumArtistName = trackinfo.albumArtist;
        } else
        {
            activity.currentArtistName = "";
            activity.currentAlbumName = "";
            activity.currentAlbumArtistName = "";
        }
        // Artwork source and lyrics never come from the TrackInfo, so they are set the same way
        // whether or not info arrived.
        activity.currentArtworkSrc = "";
        activity.currentLyrics = item.lyrics;
        activity.showTrackInfo();
        activity.trackInfoLoaded = true;
        activity.showArtworkOrLyricsFlipper();
        activity.showDialog(2);
    }
}
