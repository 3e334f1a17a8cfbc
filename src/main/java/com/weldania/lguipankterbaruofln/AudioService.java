/*
 * Plays one URI at a time with a single MediaPlayer that is created on the first PLAY command and
 * then reused. play() sends the URI to onStartCommand in a start intent. Each command resets the
 * player, sets the new source and prepares it asynchronously, and the prepared listener starts
 * playback. The playlist passed to the static callbacks is kept in a volatile field shared across
 * threads.
 */
package com.weldania.lguipankterbaruofln;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * The playback service: plays the track that TrackLoader found, from the playlist that
 * PlaylistManager tells it of.
 */
public class AudioService extends Service
{
    private static final String ACTION_PLAY = "com.weldania.lguipankterbaruofln.AudioService.action.PLAY";
    private static final String EXTRA_URI = "com.weldania.lguipankterbaruofln.extra.URI";

    private static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist p)
    {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p)
    {
        playlist = p;
    }

    /**
     * Plays the loaded track, in place of the one playing.
     */
    static void play(Context context, LoadResult result)
    {
        // The action and the URI extra are all that onStartCommand reads; it ignores any other
        // intent.
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class).putExtra(EXTRA_URI, result.uri));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null && ACTION_PLAY.equals(intent.getAction()))
        {
            if(player == null)
            {
                player = new MediaPlayer();
                player.setOnPreparedListener(MediaPlayer::start);
            }
            // reset stops the current track and returns the player to the idle state that
            // setDataSource needs.
            player.reset();
            try
            {
                player.setDataSource(intent.getStringExtra(EXTRA_URI));
                player.prepareAsync();
            }
            catch(IOException e)
            {
                Log.w("AudioService", "Unable to play " + intent.getStringExtra(EXTRA_URI), e);
            }
        }
        // Not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if(player != null)
            player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
