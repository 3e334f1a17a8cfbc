package com.weldania.lguipankterbaruofln;

/**
 * One track of a playlist: its file on the track server, title, description and track type.
 */
public class AudioItem
{
    final String fileName;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String fileName, String title, String description, String trackType)
    {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
