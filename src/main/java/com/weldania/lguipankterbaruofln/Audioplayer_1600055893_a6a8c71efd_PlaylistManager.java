/*
 * Runs playlist load, expand and save requests in the background, one queued intent at a time, and
 * reports each outcome to local broadcast receivers. Callers start it with an action intent, for
 * example from buildLoadIntent. onHandleIntent sends each action to load, to the expander code or
 * to save. Every step records a PlaylistStatus both in the volatile status field and in shared
 * preferences, so the static helpers such as readStatus and isExpanding can query progress from
 * any context. The playlist that was last loaded or expanded is kept in the static
 * currentPlaylist, which later expand and save requests operate on. A cancel intent is caught in
 * onStartCommand, which sets flags that the worker checks after each step.
 */
package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600055893_a6a8c71efd_PlaylistManager
        extends IntentService {
    /**
     * Name of the private preferences file that holds the persisted status string under the key
     * STATUS_FILE.
     */
    private static final String PREFS_NAME = "com.weldania.lguipankterbaruofln.Audioplayer_1600055893_a6a8c71efd.PlaylistManager";

    private static final String PREFIX =
            "com.weldania.lguipankterbaruofln.Audioplayer_1600055893_a6a8c71efd.PlaylistManager.";

    // Intent extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX =
            "com.weldania.lguipankterbaruofln.PlaylistManager.";

    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";

    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String ACTION_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_ERROR =
            PREFIX + "broadcast.ERROR";

    private static final String STATUS_FILE = "STATUS";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by a cancel intent and read by the worker between steps of a load or
     * an expand.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance of the service and by the static accessors; expand
     * and save read it, while load and expand replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status set; broadcastError and broadcastNotLoaded put its name
     * into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1600055893_a6a8c71efd_PlaylistManager() {
        super("Audioplayer_1600055893_a6a8c71efd_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in load, so a playlist file of any age is read.
     * Without this extra, onHandleIntent would fall back to one day.
     */
    static Intent buildLoadIntent(Context context,
                                  String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1600055893_a6a8c71efd_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME,
                fileName);

        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the parsed playlist only if the file opens, is not cancelled or failed, and is fresh
     * enough. Every other path returns null and leaves a status that says why: STALE,
     * ERROR_LOADING or NOT_FOUND. After a cancel no status is set, so it stays LOADING. A
     * successful read is also passed to AudioService before the caller broadcasts it.
     */
    private Playlist load(String fileName, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before openFile. Once the file opens, it becomes the
                // age of the playlist, measured against the loader's timestamp.
                long age = System.currentTimeMillis();
                loader.openFile(this, fileName);
                // If the loader was cancelled, no status is set here and null is returned; if it
                // failed without throwing, the status is ERROR_LOADING.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        age = age - loader.timestamp;
                        // Example: maxAge 86400000 (one day) and a timestamp two hours old give an
                        // age of 7200000, which is in range, so the playlist is read. A timestamp
                        // later than now gives a negative age and is STALE unless maxAge <= 0.
                        if ((maxAgeMillisecs
                                <= 0)
                                || ((age
                                >= 0)
                                && (age
                                <= maxAgeMillisecs))) {
                            result = loader.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first for a
                // missing file to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so a caller can check progress without a reference to the
     * running service. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper andContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences store =
            andContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((store != null)
                && (store.contains(STATUS_FILE))) {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a PlaylistStatus constant.
            result =
                    PlaylistStatus.valueOf(
                            store.getString(STATUS_FILE, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Exposes only the prefix used for actions and broadcasts; extra keys use EXTRA_PREFIX, so
     * this cannot be used to build them.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader built around it. A null playlist, a null or empty file
     * name, or an IOException all lead to ERROR_SAVING and an error broadcast. Success gives SAVED
     * and a saved broadcast that carries the file name.
     */
    private void save(Playlist playlist,
                      String fileName) {
        boolean saved = false;
        if ((playlist
                != null)
                && (fileName
                != null)
                && (!("".equals(fileName)))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Covers both rejected arguments and a failed write. The file name, which may be null, is
        // passed through to the error broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName,
                    null);
        }
    }

    /**
     * Keeps the field and the preferences in step. The field is written first so that any
     * broadcast sent right after this call carries the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_FILE, newStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,
                fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes to disk synchronously, so readStatus called right after this sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus val) {
        android.content.SharedPreferences store =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (store != null) {
            android.content.SharedPreferences.Editor prefs = store.edit();
            if (prefs != null) {
                prefs.putString(key, val.name());
                prefs.commit();
            }
        }
    }

    /**
     * Always carries the current status name. The file name and playlist id are added only when
     * they are non-null, so receivers have to allow for either extra being absent.
     */
    private void broadcastError(String fileName,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,
                status.name());
        if (fileName
                != null) {
            intent.putExtra(EXTRA_FILENAME,
                    fileName);
        }
        if (playlistId
                != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load ends without a playlist; the status extra tells STALE, NOT_FOUND and
     * ERROR_LOADING apart.
     */
    private void broadcastNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,
                status.name());
        intent.putExtra(EXTRA_FILENAME,
                fileName);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper andContext) {
        return readStatus(andContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * The two helpers below read the persisted status on each call, so they reflect the last
     * status set by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper andContext) {
        PlaylistStatus status = readStatus(andContext);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper andContext) {
        PlaylistStatus status = readStatus(andContext);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast helper can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is busy is not cancelled while the status is SAVING, so that a write under
        // way is not cut off when the service stops.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null)
                    && ((loader.isReading())
                    || (loader.isWriting()))) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled on every destroy.
        if ((expander != null)
                && ((expander.isPending())
                || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, so a load, an
        // expand and a save never overlap within one instance.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the intent has no max-age extra. buildLoadIntent always
                // sets 0, which accepts a file of any age.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                if ((fileName
                        != null)
                        && (!("".equals(fileName)))) {
                    Playlist newPlaylist = load(fileName, maxAgeMillisecs);
                    // A cancel may arrive while load runs. Any of the service flag, a cancelled
                    // loader or a cancelled expander turns the result into CANCELLED_LOADING, even
                    // if a playlist was read.
                    if (!cancelled
                            && ((loader
                            == null)
                            || (!(loader.isCancelled())))
                            && ((expander
                            == null)
                            || (!(expander.isCancelled())))) {
                        if (newPlaylist != null) {
                            {
                                Intent reason = new Intent();
                                reason.setAction(ACTION_PLAYLIST_LOADED);
                                reason.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = newPlaylist;
                                reason.putExtra(EXTRA_FILENAME,
                                        fileName);
                                reason.putExtra(EXTRA_PLAYLIST_ID,
                                        newPlaylist.id);
                                broadcastManager.sendBroadcast(reason);
                            }
                        } else {
                            // newPlaylist is null here for a stale, missing or unreadable file;
                            // load has already set the matching status.
                            broadcastNotLoaded(fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,
                                null);
                    }
                } else {
                    // A null or empty file name is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,
                            null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current playlist; with none loaded it fails at
                // once with no file name or id.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = null;
                boolean saveExpandedPlaylist = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids are needed. Each defaults to 0, which is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name turns off saving. A missing name (null) still allows the
                    // save flag, and save then reports ERROR_SAVING.
                    if ((!("".equals(fileName)))) {
                        saveExpandedPlaylist =
                             (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false));
                    }
                    // A cancel that arrived before expansion began stops the request here, and the
                    // error broadcast carries the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] fileNames = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                fileNames =
                                    resources.getStringArray(filesResId);
                                titles =
                                    resources.getStringArray(titlesResId);
                                descriptions =
                                    resources.getStringArray(descriptionsResId);
                                trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // The expanded playlist inherits options, extras, metadata and
                                // settings from the current one; only the tracks come from the
                                // resource arrays.
                                currentExpander.options = playlist.options;
                                currentExpander.extras = playlist.extras;
                                currentExpander.metadata = playlist.metadata;
                                currentExpander.settings = playlist.settings;
                                expandedPlaylist =
                                    currentExpander.addTracks(fileNames,
                                            titles,
                                            descriptions,
                                            trackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation is checked before the result, so an expander cancelled during the
                // build reports CANCELLED_EXPANDING even if it returned a playlist.
                if ((expander != null)
                        && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                            playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, ahead of the switch of
                    // currentPlaylist below.
                    AudioService.onPlaylistExpanded(
                            expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent intentExpanded =
                                new Intent();
                        intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers and any
                        // later save see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        intentExpanded.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentExpanded);
                    }
                    // The save runs after the expanded broadcast and changes the status to SAVED
                    // or ERROR_SAVING, followed by its own broadcast.
                    if (saveExpandedPlaylist) {
                        save(
                                expandedPlaylist,
                                intent.getStringExtra(EXTRA_FILENAME));
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, save reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                save(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any work that is still active. The
                // cancel intent itself is still queued and reaches onHandleIntent, which does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
