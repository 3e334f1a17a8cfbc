/*
 * Robolectric tests of the offline audio cache as the app uses it. They cover downloads and
 * cancels started from a track cell's context menu, the status text the grid shows, and the cache
 * file being saved, switched and merged. They also cover AudioCacheMap's least-recently-used
 * eviction. Downloads fetch from url(name), built on the track_server_url string while the
 * TrackServer rule is in place, and results are compared with the files in TrackServer.TRACKS.
 * Each test starts work through the activity or the service, then calls Host.runServices before it
 * asserts.
 */
package com.weldania.lguipankterbaruofln;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A non-static JUnit rule, so each test gets its own TrackServer.
     */
    @Rule
    public final TrackServer server = new TrackServer();

    /**
     * url("") is the server's root itself.
     */
    private String url(String name)
    {
        return app.getString(R.string.track_server_url) + name;
    }

    private static AudioCacheService cache() throws Exception
    {
        return Host.service(AudioCacheService.class).get();
    }

    /**
     * A long press on the track's cell, then the menu item.
     */
    static void choose(AudioplayerActivity activity, int track, int menuItem)
    {
        // getChildAt counts the cells that are laid out, so track must be one of those on screen.
        RecyclerView grid = activity.findViewById(R.id.track_list);
        grid.getChildAt(track).performLongClick();
        // The menu item's id goes straight to the activity's handler.
        activity.onContextItemSelected(new RoboMenuItem(menuItem));
    }

    private static String statusShown(AudioplayerActivity activity, int track) throws Exception
    {
        // Runs first, so that status changes made by services reach the grid before its text is
        // read.
        Host.runServices();
        RecyclerView grid = activity.findViewById(R.id.track_list);
        return ((TextView)grid.getChildAt(track).findViewById(R.id.track_status)).getText().toString();
    }

    @Test
    public void aDownloadedTrackIsOnDiskAndStaysDownloadedAcrossARestart() throws Exception
    {
        AudioplayerActivity activity = Host.launch();
        // The download notification as it is when each PROGRESS has been handled
        List<Notification> progress = new ArrayList<>();
        NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // FileDownloader adds CATEGORY_DEFAULT to its broadcasts, and an intent with a category
        // matches only a filter that has that category.
        IntentFilter filter = new IntentFilter("com.weldania.lguipankterbaruofln.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Captures the notification as it stands when this receiver runs.
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, filter);

        choose(activity, 0, AudioplayerActivity.MENU_DOWNLOAD);
        Host.runServices();
        String track = url("track1.mp3");
        File file = new File(cache().getPath(track));
        assertTrue(cache().isDownloaded(track));
        assertArrayEquals(Files.readAllBytes(new File(TrackServer.TRACKS, "track1.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals("Downloaded", statusShown(activity, 0));

        // The first PROGRESS comes after the first bytes, and its notification already shows the
        // file name and, as its maximum, the full length passed as TOTAL_BYTES.
        assertEquals("track1.mp3", progress.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(file.length(), progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Foreground ends once no download is left.
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // After the restart the track must still read as downloaded, and its cell must still show
        // it.
        activity = Host.restart();
        assertTrue(cache().isDownloaded(track));
        assertEquals("Downloaded", statusShown(activity, 0));
    }

    @Test
    public void aQueuedDownloadIsCancelledAndADownloadIsDeleted() throws Exception
    {
        AudioplayerActivity activity = Host.launch();
        String track = url("track2.mp3");
        // The download and the cancel are both queued before any service work runs, so the cancel
        // is marked before the download starts.
        choose(activity, 1, AudioplayerActivity.MENU_DOWNLOAD);
        choose(activity, 1, AudioplayerActivity.MENU_CANCEL_DOWNLOAD);
        Host.runServices();
        AudioCacheService cache = cache();
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(track).status);
        assertFalse(new File(cache().getPath(track)).exists());
        assertEquals("Cancelled", statusShown(activity, 1));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // Downloading again works because the queued CANCEL request has cleared the URL from
        // FileDownloader's cancelled set.
        choose(activity, 1, AudioplayerActivity.MENU_DOWNLOAD);
        Host.runServices();
        File file = new File(cache.getPath(track));
        assertTrue(file.exists());
        choose(activity, 1, AudioplayerActivity.MENU_DELETE_DOWNLOAD);
        // Deletion finishes asynchronously, so services are run until the cache no longer marks
        // the track.
        Host.runServicesUntil(() -> !cache.isDownloaded(track));
        assertFalse(file.exists());
        // A deleted download goes back to READY, which the grid shows as an empty status.
        assertEquals(CacheItem.Status.READY, cache().getItem(track).status);
        assertEquals("", statusShown(activity, 1));
    }

    @Test
    public void switchingFilesSavesThePreviousCacheAndMergingTakesInAnotherFile() throws Exception
    {
        AudioCacheService cache = cache();
        cache.switchToFile("a");
        Host.runServices();
        cache.setDownloaded("x", true);
        // Switching saves the current map to "a" before it loads "b".
        cache.switchToFile("b");
        Host.runServices();
        assertTrue(AudioCacheLoader.readFile(app, "a").isDownloaded("x"));
        assertFalse(cache.containsItem("x"));

        // Capacity 8, with no listener for items that are pushed out.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setDownloaded("y", true);
        AudioCacheSaver.writeFile(app, "c", other);
        cache.loadAndMerge("c");
        // Merging deletes the file it took in, so the file's absence shows that the merge has
        // finished.
        Host.runServicesUntil(() -> !app.getFileStreamPath("c").exists());
        assertTrue(cache.isDownloaded("y"));
        // A merged file is not looked for again.
        cache.loadAndMerge("c");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedAfterwards() throws Exception
    {
        // Registered before the service's own receiver: the change comes after the write and
        // before the service hears of it.
        IntentFilter filter = new IntentFilter("com.weldania.lguipankterbaruofln.AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                SystemClock.sleep(10);
                // Changes the map for "a" after its write, so only a later save can put "late"
                // into the file.
                AudioCacheService.getCacheMap("a").setStatus("late", CacheItem.Status.ERROR);
                // Unregisters so that only the first SAVED makes the change.
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
            }
        }, filter);
        AudioCacheService cache = cache();
        cache.switchToFile("a");
        // Starts an explicit save of the current file "a".
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class));
        Host.runServices();
        // Destroying the service has to save the late change again.
        Host.service(AudioCacheService.class).destroy();
        Host.runServices();
        assertTrue(AudioCacheLoader.readFile(app, "a").contains("late"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws Exception
    {
        AudioCacheService cache = cache();
        cache.switchToFile("a");
        Host.runServices();
        String track = url("track3.mp3");
        // Queued for cache "a"; the switch below happens before the download is handled.
        cache.download(track);
        cache.switchToFile("b");
        Host.runServices();
        // The finished download is recorded in the saved "a" with its file on disk, while the new
        // map "b" does not hold it.
        AudioCacheMap saved = AudioCacheLoader.readFile(app, "a");
        assertTrue(saved.isDownloaded(track));
        assertTrue(new File(saved.getPath(track)).exists());
        assertFalse(cache.containsItem(track));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadNeedsAConnectionAndAnAudioTypeAndIsNotRepeated() throws Exception
    {
        AudioCacheService cache = cache();
        cache.switchToFile("a");
        Host.runServices();
        String track = url("track1.mp3");
        cache.download(track);
        // A non-audio page has to end as ERROR, with no file left behind.
        cache.download(url("page.html"));
        // The server's root: its path is the download folder, which is no download
        cache.download(url(""));
        Host.runServices();
        assertTrue(cache.isDownloaded(track));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url("page.html")).status);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url("")).status);
        assertFalse(new File(cache.getPath(url("page.html"))).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Downloaded and the file there: nothing to fetch, and no notification
        assertTrue(cache.download(track));
        // Stays READY, because no new download was queued.
        assertEquals(CacheItem.Status.READY, cache.getItem(track).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // From here on there is no active network, so ConnectivityUtils.isConnected is false.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // download refuses at once, adds no item and starts no service.
        assertFalse(cache.download(url("track2.mp3")));
        assertFalse(cache.containsItem(url("track2.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theMapPushesOutTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records the name of each pushed-out item and whether its delete
        // succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (filename, path, success) -> deleted.add(filename + " " + success));
        File[] files = new File[3];
        for(int i = 0; i < 3; i++)
        {
            files[i] = File.createTempFile("track", ".mp3");
            // Empty files are enough, since only their deletion is checked.
            new FileOutputStream(files[i]).close();
            // Before k2 goes in, reading k0 makes it the most recently used, which leaves k1 the
            // oldest. Adding k2 to the full map of k0 and k1 therefore pushes out k1, so deleted
            // is ["k1 true"].
            if(i == 2)
                map.getStatus("k0");
            map.setPath("k" + i, files[i].getPath());
            map.setDownloaded("k" + i, true);
        }
        assertEquals(java.util.Arrays.asList("k1 true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists() && map.contains("k0") && map.contains("k2"));
    }
}
