package com.weldania.lguipankterbaruofln;

import android.content.Context;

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

    /**
     * The track's URL on the track server (the track_server_url setting): where it streams from,
     * and its key in the offline cache.
     */
    String url(Context context)
    {
        return context.getString(R.string.track_server_url) + fileName;
    }
}
