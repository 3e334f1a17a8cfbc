package com.weldania.lguipankterbaruofln;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. PlaylistManager tells it the playlist it plays from.
 */
public class AudioService extends Service
{
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist p)
    {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p)
    {
        playlist = p;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
