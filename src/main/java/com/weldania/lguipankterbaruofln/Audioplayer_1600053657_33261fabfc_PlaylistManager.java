/*
 * Runs playlist work (load, expand, save) on the IntentService worker thread and reports each
 * outcome to the app through local broadcasts. Each step also writes a status to a private
 * SharedPreferences key, so the static isLoading, isExpanding and isSaving helpers can answer from
 * any context without a service instance. LOAD reads a file through a PlaylistLoader and checks
 * the file's age. EXPAND builds a new playlist from four string-array resources plus the cached
 * playlist's metadata. SAVE writes the cached playlist. The static cached playlist is shared by
 * all instances, and successful load and expand broadcasts replace it. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach a loader or expander that is still busy on
 * the worker thread.
 */
package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.weldania.lguipankterbaruofln.Playlist.PlaylistExpander;
import com.weldania.lguipankterbaruofln.Playlist.PlaylistLoader;
import com.weldania.lguipankterbaruofln.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600053657_33261fabfc_PlaylistManager extends IntentService {
    /**
     * Obtained in onCreate. Every result, error and status report leaves this class through it, so
     * only receivers registered in the same process see them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // This keeps a reference to the last playlist loaded or expanded
    // by a PlaylistManager instance (cached playlist).
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread replaces these in onHandleIntent, while onStartCommand
     * and onDestroy read and cancel them on the main thread. The loader is replaced on every load
     * and every save.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by CANCEL in onStartCommand and never reset, so once it is true every later LOAD
     * handled by this instance ends as CANCELLED_LOADING, and every later EXPAND ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts put its name in the STATUS
     * extra, and onDestroy checks it so that a running save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * An <code>IntentService</code> must have a no arguments constructor
     */
    public Audioplayer_1600053657_33261fabfc_PlaylistManager() {
        super("Audioplayer_1600053657_33261fabfc_PlaylistManager");
    }


    /**
     * Reads only the persisted preference, never the instance field, so it works for callers that
     * do not hold the service. Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences shd = wrapper.getSharedPreferences(
                "com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager",
                MODE_PRIVATE);

        if (shd != null) {
            if (shd.contains("STATUS"))
                readStatus = PlaylistStatus.valueOf(shd.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    /**
     * The field and the preference are both updated here. commit() writes synchronously, so a
     * poller that reads the status after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;

        saveStatus("STATUS", status);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving. During an expand,
     * isLoading, isExpanding and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return
                status == PlaylistStatus.LOADING ||
                        status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return
                status == PlaylistStatus.SAVING ||
                        status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still loading or saving is flagged CANCELLED unless the recorded status
        // is SAVING. The status check is what lets a save that savePlaylist started keep running.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The <code>IntentService</code> class invokes this function after
     * spawning a separate thread.
     *
     * @param intent The intent with which the service is launched
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing, and an action that is not one of the four handled here is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename =
                        intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent. loadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                long ageMilliSecs = intent.getLongExtra(
                        "com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                // A null or empty filename never creates a loader. It ends as ERROR_LOADING, with
                // no FILENAME extra when the name is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, ageMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                // The expander field survives from earlier EXPAND intents on this instance. So an
                // expander left cancelled, like the sticky cancelled flag, also turns this LOAD
                // into CANCELLED_LOADING, even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                } else if (playlist != null) {
                    // loadPlaylist has already set the status to FRESH. This call also makes the
                    // playlist the cached current one.
                    broadcastPlaylist(filename, playlist);
                } else {
                    // Null without cancellation means the status is STALE, NOT_FOUND or
                    // ERROR_LOADING. Receivers read the reason from the status extra.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS",
                            status.name());
                    broadcastIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME",
                            filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // Becomes true only when the caller asked for a save and the filename is not
                // empty.
                boolean saveAfter = false;

                setStatus(PlaylistStatus.EXPANDING);

                // Get a reference of the current playlist
                Playlist oldPlaylist = Audioplayer_1600053657_33261fabfc_PlaylistManager.currentPlaylist;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = oldPlaylist.id;
                // All four ids must name string-array resources. Resources.getStringArray throws
                // NotFoundException for an id that does not, including the default 0.
                int playlistFilesId =
                        intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID", 0);
                int playlistTitlesId =
                        intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID", 0);
                int playlistDescriptionsId =
                        intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int playlistTrackTypesId =
                        intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename =
                        intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");

                // A null filename passes this check. If the save flag is set, savePlaylist then
                // rejects the null name and reports ERROR_SAVING after the expand has already
                // succeeded.
                if (!"".equals(filename) && intent.getBooleanExtra(
                        "com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false)) {
                    saveAfter = true;
                }

                Playlist playlist = null;

                // Set by a CANCEL that arrived earlier. The error carries the cached playlist's
                // id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, oldPlaylist.id);

                    return;
                } else if (oldPlaylist != null) {
                    // Get the resources
                    Resources resources = getResources();

                    if (resources != null) {
                        // Create the playlist expander of this class
                        expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                        if (expander != null) {
                            String files[] = resources.getStringArray(playlistFilesId);

                            String titles[] =
                                    resources.getStringArray(playlistTitlesId);

                            String descriptions[] =
                                    resources.getStringArray(playlistDescriptionsId);

                            String trackTypes[] =
                                    resources.getStringArray(playlistTrackTypesId);

                            // The old id and name go through the constructor. The remaining
                            // metadata is copied here, and the tracks come only from the resource
                            // arrays.
                            expander.description = oldPlaylist.description;
                            expander.cover = oldPlaylist.cover;
                            expander.author = oldPlaylist.author;
                            expander.genre = oldPlaylist.genre;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // Cancellation is checked before success, so a cancelled expand is reported as an
                // error even if it returned a playlist. playlistId was captured before the
                // expander existed.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                } else if (playlist != null) {
                    // AudioService is told first, and then broadcastPlaylist caches the new
                    // playlist and announces only its id.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    broadcastPlaylist(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);

                    return;
                }

                // Runs after the EXPANDED broadcast, moving the status on to SAVING and then SAVED
                // or ERROR_SAVING.
                if (saveAfter) {
                    savePlaylist(playlist, filename);
                }
            } else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // Saves whatever playlist is cached. If none is cached yet, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audioplayer_1600053657_33261fabfc_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME"));
            } else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued. The flags set
            // here are therefore seen by a LOAD or EXPAND that is already running on the worker
            // thread, and stopSelf leads to onDestroy.
            if ("com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // If we are cancelling, remember to stop loading and
                // expanding the playlist
                cancelled = true;

                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file is fresh. In every other case it returns null, and the
     * status shows why: STALE, NOT_FOUND or ERROR_LOADING. After a cancel the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long ageMilliSecs) {
        Playlist playlist = null;

        loader = new PlaylistLoader();

        if (loader != null) {
            try {
                // The current time is taken before opening, and then the loader's timestamp is
                // subtracted to get the file's age.
                long currTime = System.currentTimeMillis();

                loader.open(this, filename);

                // A cancelled open that did not fail returns null without a new status.
                // onHandleIntent then reports CANCELLED_LOADING because the loader is cancelled.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                    return playlist;
                }

                currTime -= loader.timestamp;

                // Example: a maximum age of 86,400,000 ms and a timestamp 3,600,000 ms old give an
                // age inside the range, so the file is FRESH. A timestamp in the future gives a
                // negative age, which is STALE unless the maximum age is 0 or less.
                if (ageMilliSecs <= 0 || (currTime >= 0 && currTime <= ageMilliSecs)) {
                    playlist = loader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService receives the playlist before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. An IOException
     * from save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onDestroy sees a loader that is saving. Because the
            // status is SAVING, onDestroy leaves it alone.
            loader = new PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Returning here skips the shared error path below.
                broadcastPlaylistSaved(filename);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The intent carries only the id, not the playlist. Receivers fetch the playlist itself
     * through getCurrentPlaylist, which is set on the next line.
     */
    private void broadcastPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(
                    "com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID",
                    currentPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Caches the loaded playlist and announces it with both the filename and the playlist id.
     */
    private void broadcastPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(
                    "com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                "com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra uses the current status field, so callers set the error status first. The
     * filename and the id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(
                "com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    // Returns the current cached playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Used to set the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences shd = getSharedPreferences(
                "com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager",
                MODE_PRIVATE);

        if (shd != null) {
            SharedPreferences.Editor edit = shd.edit();

            if (edit != null) {
                edit.putString(key, value.name());

                edit.commit();
            }
        }
    }

    /**
     * The shared start of this class's action and broadcast strings. For example, appending
     * "broadcast.ERROR" gives the error broadcast action.
     */
    public static String getActionPrefix() {
        return "com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service. Its max age of 0 makes loadPlaylist accept
     * the file whatever its timestamp.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.weldania.lguipankterbaruofln.Audioplayer_1600053657_33261fabfc.PlaylistManager.action.LOAD",
                null, context,
                Audioplayer_1600053657_33261fabfc_PlaylistManager.class);

        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  // No maximum age

        return intent;
    }
}
