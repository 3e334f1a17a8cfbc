/*
 * Tests of the playlist's life cycle. On a first start the bundled playlist is expanded and saved,
 * and the next start loads it back. Loading tells fresh, stale, missing and nameless files apart,
 * expanding needs a current playlist, and a cancel stops the load that follows. Each test records,
 * in order, the short names of the broadcasts that PlaylistManager sends. Some tests start the app
 * through Host, others hand PlaylistManager intents built here; two check how many grid columns
 * ColumnGridLayoutManager picks for a width.
 */
package com.weldania.lguipankterbaruofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * Extras are keyed by this prefix plus a name, such as MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.";
    /**
     * The bundled titles in the order the grid shows them, on the first start and after a restart
     * alike.
     */
    private static final List<String> BUNDLED = Arrays.asList("Morning Tone", "Evening Tone", "Night Tone");

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() throws Exception
    {
        // reset drops the old LocalBroadcastManager, so it must come first: the receiver has to
        // sit on the instance that this test's app will get.
        Host.reset();
        IntentFilter filter = new IntentFilter();
        for(String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + b);
        // An intent matches a filter only if the filter holds each of the intent's categories, so
        // broadcasts that carry DEFAULT are let through; those with no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // PREFIX + "broadcast.PLAYLIST_SAVED" is kept as "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsAndSavesTheBundledPlaylistAndTheNextStartLoadsIt() throws Exception
    {
        AudioplayerActivity first = Host.launch();
        assertEquals(BUNDLED, Host.shownTitles(first));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // The player is told of the expanded playlist, not of the one before it
        assertSame(PlaylistManager.getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        // restart runs reset again, so the receiver stays on the dropped broadcast manager and the
        // second start's broadcasts are not recorded; only the status is checked.
        AudioplayerActivity second = Host.restart();
        assertEquals(BUNDLED, Host.shownTitles(second));
        // FRESH: this start read the playlist that the first start saved, within its maximum age.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
    }

    @Test
    @Config(qualifiers = "land")
    public void theGridTakesMoreColumnsOnAWiderScreen() throws Exception
    {
        RecyclerView grid = Host.launch().findViewById(R.id.track_list);
        // 470 pixels wide against the upright 320: three columns of 156 come closest to 320 / 2.
        assertEquals(3, ((GridLayoutManager)grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void columnsStayCloseToTheReferenceWidthAndNeverFewerThanAsked()
    {
        RecyclerView grid = new RecyclerView(app);
        // Two columns are asked for; the table below expects at least that many at any width.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app, 2);
        grid.setLayoutManager(manager);
        // The grid isn't in a window, so attaching is done by hand to give the manager its grid.
        manager.onAttachedToWindow(grid);
        // At 160 pixels a column (320 / 2): 500 holds about 3.1 and gives 3, 640 gives 4, and 200
        // holds only 1.25 but keeps the 2 that were asked for.
        int[][] widthAndColumns = {{320, 2}, {500, 3}, {640, 4}, {200, 2}};
        for(int[] c : widthAndColumns)
        {
            grid.layout(0, 0, c[0], 100);
            assertEquals("width " + c[0], c[1], manager.computeSpanCount(2));
        }
        // Attached again, as when the screen is rebuilt: still the columns that fit, not more
        grid.layout(0, 0, 640, 100);
        manager.onAttachedToWindow(grid);
        // Attaching twice in a row must still give the columns for the current width.
        manager.onAttachedToWindow(grid);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void loadTellsFreshStaleMissingAndNamelessFilesApart() throws Exception
    {
        // A playlist with one track, titled A, written out with the current time.
        Playlist saved = new Playlist.PlaylistExpander("p", "Saved").addTracks(new String[] {"a.mp3"},
                new String[] {"A"}, new String[] {"d"}, new String[] {"audio/mpeg"}).build();
        new Playlist.PlaylistLoader(saved).write(app, "fresh.json");
        try(FileOutputStream out = app.openFileOutput("stale.json", 0))
        {
            // 7200000 ms is two hours, twice the maximum age of 3600000 ms used below, so this
            // file is stale.
            long twoHoursAgo = System.currentTimeMillis() - 7200000L;
            out.write(("{\"timestamp\":" + twoHoursAgo + ",\"id\":\"p\",\"name\":\"Old\",\"tracks\":[]}").getBytes(StandardCharsets.UTF_8));
        }

        load("fresh.json", 3600000L);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
        assertEquals("A", PlaylistManager.getCurrentPlaylist().tracks.get(0).title);
        load("stale.json", 3600000L);
        assertEquals(PlaylistStatus.STALE, PlaylistManager.getStatus(app));
        load("missing.json", 3600000L);
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.getStatus(app));
        // An empty file name is an error, not a missing file: ERROR_LOADING and an ERROR
        // broadcast.
        load("", 3600000L);
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.getStatus(app));
        // The stale and the missing file each send NOT_LOADED; only the fresh file sends LOADED.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), broadcasts);
        // A stale or missing file leaves the playlist that was loaded last.
        assertEquals("Saved", PlaylistManager.getCurrentPlaylist().name);
    }

    @Test
    public void expandNeedsACurrentPlaylist()
    {
        // No playlist is current, because @Before ran reset, so expanding the bundled files has
        // nothing to expand into.
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        Robolectric.buildIntentService(PlaylistManager.class, expand).create().handleIntent();
        // Broadcasts reach the receiver only once the main looper runs, so it is idled before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.getStatus(app));
        assertEquals(Arrays.asList("ERROR"), broadcasts);
    }

    @Test
    public void cancelStopsTheLoadThatFollows() throws Exception
    {
        new Playlist.PlaylistLoader(new Playlist("p", "Saved")).write(app, "saved.json");
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, PlaylistManager.class);
        // The cancel goes through startCommand on this instance, so it is in place before the load
        // is handled.
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class, cancel).create().startCommand(0, 1).get();
        // The load runs on the same instance that took the cancel; a new service instance would
        // not carry it.
        manager.onHandleIntent(PlaylistManager.buildLoadIntent(app, "saved.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.getStatus(app));
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        // The canceled load leaves no playlist current, although saved.json exists.
        assertTrue(PlaylistManager.getCurrentPlaylist() == null);
    }

    /**
     * A new PlaylistManager for each call, run on the test thread; the main looper is then idled
     * so its broadcasts arrive before the caller checks them.
     */
    private void load(String filename, long maxAge)
    {
        Intent load = PlaylistManager.buildLoadIntent(app, filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        Robolectric.buildIntentService(PlaylistManager.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
