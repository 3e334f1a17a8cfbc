/*
 * Tests of playing a track: a tap plays the stream from the track server, or the local file once
 * the track is downloaded, and a track that can't be loaded tells the user why. Each test launches
 * the app through Host with the TrackServer rule serving the tracks, and runs the services after
 * each tap so that the player has started before its state is read.
 */
package com.weldania.lguipankterbaruofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TrackServer server = new TrackServer();

    private static void tap(AudioplayerActivity activity, int track) throws Exception
    {
        ((RecyclerView)activity.findViewById(R.id.track_list)).getChildAt(track).performClick();
        // The tap only starts services; running them lets the player service prepare and start
        // before the caller looks at it.
        Host.runServices();
    }

    /**
     * Taps the track and returns what the player plays; the audio device (MediaPlayer's shadow)
     * knows the source that it expects.
     */
    private static String tapAndPlay(AudioplayerActivity activity, int track, String source) throws Exception
    {
        // A duration of 1000 ms and no preparation delay, so the source is ready as soon as the
        // services run.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(activity, track);
        // This is the controller that Host already made for AudioService, so the player read here
        // is the one that the tap started.
        MediaPlayer player = Host.service(AudioService.class).get().player;
        assertTrue(player.isPlaying());
        return shadowOf(player).getDataSource().toString();
    }

    @Test
    public void aTapPlaysTheStreamOrTheDownloadedFile() throws Exception
    {
        AudioplayerActivity activity = Host.launch();
        String stream = app.getString(R.string.track_server_url) + "track1.mp3";
        // Both sides go through toDataSource, so the check doesn't hang on how a source is written
        // as text.
        assertEquals(DataSource.toDataSource(stream).toString(), tapAndPlay(activity, 0, stream));

        CacheTest.choose(activity, 0, AudioplayerActivity.MENU_DOWNLOAD);
        Host.runServices();
        // Once the download has run, the cache service's path for the stream URL is the local file
        // that the next tap should play.
        String file = Host.service(AudioCacheService.class).get().getPath(stream);
        assertEquals(DataSource.toDataSource(file).toString(), tapAndPlay(activity, 0, file));
    }

    @Test
    public void aTrackThatCantBeLoadedTellsTheUserWhy() throws Exception
    {
        AudioplayerActivity activity = Host.launch();
        // With no active network, track 1, which isn't downloaded, has nothing to play from.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(activity, 1);
        assertEquals("Evening Tone is not downloaded, and there is no connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        AudioItem silent = new AudioItem("", "Silence", "", "");
        // The item has a title and nothing else; its status is read from the activity's
        // trackStatusMessage.
        new TrackLoader(activity, null).load(silent, new AudioplayerActivity$16(activity, silent));
        assertEquals("Silence has no file to play", activity.trackStatusMessage);
    }
}
