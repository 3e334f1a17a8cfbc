/*
 * Runs queued load, expand and save jobs for a single shared playlist on the service's worker
 * thread and reports each outcome as a local broadcast. A LOAD reads a cached playlist file,
 * accepts it only if it is young enough, and makes it the static current playlist. An EXPAND
 * rebuilds that current playlist from four string-array resources and can then save it. A SAVE
 * writes the current playlist to a file. Every step records a status in memory and in shared
 * preferences, so the static is...() checks can read it without a running service. A CANCEL intent
 * acts as soon as it arrives in onStartCommand(), not in queue order.
 */
package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Loads/Expands/Saves Playlist objects via Intents.  The resulting Playlists
 * can be retrieved afterward via the static
 * Audioplayer_1600055492_7b18583747_PlaylistManager.getCurrentPlaylist() method.
 *
 * These are LOCAL broadcast Intents.  See LocalBroadcastManager
 */
public class Audioplayer_1600055492_7b18583747_PlaylistManager extends IntentService {

    ////
    // Actions the caller can queue to the ordered intent queue
    ////
    private static final String ACTION_PREFIX = "com.weldania.lguipankterbaruofln.Audioplayer_1600055492_7b18583747.PlaylistManager.";  // see getActionPrefix()
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";  // loads a playlist from a file
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";  // fills the current playlist from string-array resources
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";  // saves the current playlist to a file
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";  // handled right away in onStartCommand()

    ////
    // broadcasts sent when a load/expand/save action is complete
    ////
    private static final String ACTION_PREFIX_PLAYLIST_BROADCAST = ACTION_PREFIX + "broadcast.";  // we're broadcasting from inside PlaylistManager
    /**
     * These are private, so receivers must match the literal strings: the value of
     * getActionPrefix(), then "broadcast.", then the event name.
     */
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX_PLAYLIST_BROADCAST + "PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX_PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED_ACTION  =  ACTION_PREFIX_PLAYLIST_BROADCAST + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION  = ACTION_PREFIX_PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED";
    // for ERROR events in performing one of the load/expand/save ACTIONs
    private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX_PLAYLIST_BROADCAST + "ERROR";
    // key codes for values included in the Intent / action bundle
    private static final String EXTRA_STATUS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS";
    /**
     * Read by LOAD, SAVE and EXPAND-with-save, and copied into the saved, loaded, not-loaded and
     * error broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME";
    /**
     * Sent in the loaded, expanded and some error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";
    // for PlaylistManager.ACTION_EXPAND:
    private static final String EXTRA_TITLES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * EXPAND saves only if this is true and EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A value of 0 or less accepts a cached file of any age. If the extra is absent, LOAD uses one
     * day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // preferences file and key holding the last status
    private static final String PREFS_NAME = "com.weldania.lguipankterbaruofln.Audioplayer_1600055492_7b18583747.PlaylistManager";
    /**
     * The stored value is a PlaylistStatus constant name, written by putStatus() and parsed back
     * by readStatus().
     */
    private static final String STATUS = "STATUS";

    /**
     * Used for both reading and writing. It is volatile because onStartCommand() and onDestroy()
     * read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.Persister loader;

    /**
     * Stays set after an expansion finishes, so the cancel check in LOAD and the check in
     * onDestroy() can still see it.
     */
    private volatile Playlist.Expander expander;

    /**
     * Static, so every service instance and other classes share it. It is set by
     * setCurrentPlaylist() and by the loaded and expanded broadcast senders, and EXPAND and SAVE
     * take their input from it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status, mirrored to preferences by setStatus(). The error and
     * not-loaded broadcasts report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, so once a CANCEL arrives, every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Null until onCreate() runs; every send...Broadcast method depends on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Lets callers build matching action strings and filters, since the actions and broadcast
     * names all start with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1600055492_7b18583747_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1600055492_7b18583747_PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reads the persisted status, so it works from any component even when no service instance
     * exists. Returns UNKNOWN when the key is absent. A stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences p = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null && p.contains(STATUS)) {
            result = PlaylistStatus.valueOf(p.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Each of these three checks reads the persisted status once, so a status written by an
     * earlier run also counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {

        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the max age to 0, so the loaded file is accepted however old its timestamp is.
     */
    static Intent buildLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600055492_7b18583747_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running or pending persister is cancelled unless the status is SAVING, so a write in
        // progress is left to finish.
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {

            loader.state = Playlist.Persister.State.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @param intent - ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL, with extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this once per queued intent, one at a time, on its worker thread. A
        // CANCEL has already done its work by the time it reaches here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with no extra, maxAgeMillisecs = 24*60*60*1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);  // default to one day, if this extra was not specified
                // A null or empty filename skips the read and ends as ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the read returns. Any cancel flag counts: the
                    // service's, the persister's, or one left on an earlier expander.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }

                    // A null result sends the not-loaded broadcast with the status loadPlaylist()
                    // left: STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist != null) {

                        if (playlist != null) {
                            // Besides broadcasting, this makes the loaded playlist the current one
                            // that EXPAND and SAVE use.
                            sendLoadedBroadcast(filename, playlist);
                        }

                    } else {

                        sendNotLoadedBroadcast(filename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // expand the playlist that was loaded last
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                // EXPAND needs an earlier LOAD or a setCurrentPlaylist() call; without one it ends
                // as ERROR_EXPANDING with no filename or id.
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // All four resource ids must be supplied; a missing extra reads as 0.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playerTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, but savePlaylist() then rejects it
                    // and reports ERROR_SAVING.
                    boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the old id, title, author, cover, description
                            // and category, and takes its tracks from the four resource arrays.
                            expander = new Playlist.Expander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] playerTypes = resources.getStringArray(playerTypesResId);
                                expander.author = unexpandedPlaylist.author;
                                expander.coverUrl = unexpandedPlaylist.coverUrl;
                                expander.description = unexpandedPlaylist.description;
                                expander.category = unexpandedPlaylist.category;
                                playlist = expander.addTracks(files, titles, descriptions, playerTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived through onStartCommand() while the tracks were
                    // being added.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }

                    // On success the order is: persist EXPANDED, notify AudioService, broadcast
                    // (which also replaces the current playlist), then save if asked.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            sendExpandedBroadcast(playlist);
                        }

                        if (doSave) {
                            // savePlaylist() sets its own status and sends its own saved or error
                            // broadcast.
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist, or a null or empty filename, ends as ERROR_SAVING with
                // an error broadcast.
                savePlaylist(getCurrentPlaylist(), filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // the cancellation flag was already set in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread when the intent arrives, before it is queued, so it can
        // flag the job that is running now. The intent is still passed to super and later reaches
        // onHandleIntent(), where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                this.loader.state = Playlist.Persister.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Attempt to load a playlist from the given file
     *
     * @return the loaded playlist if successful, or null if not successful
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.Persister();
        if (loader != null) {
            try {

                // The start time is taken before the read, so age is measured from when loading
                // began.
                long start = System.currentTimeMillis();

                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // age of cached playlist obj in milliseconds
                    long age = start - loader.timestamp;
                    // Example: start 100,000 and timestamp 40,000 give age 60,000, which is within
                    // the one-day default, so the result is FRESH. A timestamp after start gives a
                    // negative age, which is STALE unless maxAge is 0 or less.
                    if ((maxAge <= 0L) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (java.io.FileNotFoundException fnfe) {

                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (java.io.IOException ioe) {

                ioe.printStackTrace(System.err);

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Precondition for writing: a non-null playlist and a non-empty filename. Otherwise
        // control falls through to the error tail.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a CANCEL during the write flags this writer. onDestroy()
            // leaves it alone while the status is SAVING.
            loader = new Playlist.Persister(playlist);
            if (loader != null) {
                try {

                    loader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);

                    // Skips the error tail below, which is reached only on bad input or an
                    // IOException.
                    return;

                } catch (IOException ioe) {
                    ioe.printStackTrace(System.err);
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The field is set before the preference, so a broadcast sent right after reports the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus(STATUS, newStatus);
    }

    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED_ACTION);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(key, value.name());
                // commit() writes synchronously, so a readStatus() call made after this returns
                // sees the new value.
                e.commit();
            }
        }
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audioplayer_1600055492_7b18583747_PlaylistManager.ACTION_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Assigns the static field, so the expanded playlist becomes the input for later EXPAND
        // and SAVE jobs.
        this.currentPlaylist = playlist;

        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(expandedIntent);
    }

    private void sendLoadedBroadcast(String filename, Playlist playlist) {
        if (playlist != null) {
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The loaded playlist becomes the shared current playlist before receivers are
                // told its id.
                this.currentPlaylist = playlist;

                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(loadedIntent);
            }
        }
    }
}
