/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist from a file,
 * expanding the currently loaded playlist with tracks taken from string-array resources, and
 * saving a playlist back to a file. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, so other components can poll it through the static isLoading, isSaving and
 * isExpanding checks without binding to the service. Results go out as local broadcasts carrying
 * the filename, the playlist id or the status name. The latest loaded or expanded playlist is kept
 * in a static field shared by every instance. A cancel intent is caught in onStartCommand on the
 * main thread, so it can flag the running load or expand task while the worker is still busy.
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

public class Audioplayer_1600054969_ebec602c26_PlaylistManager extends IntentService {

    /**
     * Preference file holding the status; setStatus writes it and readStatus reads it, so both
     * sides must use this same name.
     */
    private static final String PREFS_NAME = "com.weldania.lguipankterbaruofln.Audioplayer_1600054969_ebec602c26.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.weldania.lguipankterbaruofln.Audioplayer_1600054969_ebec602c26.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.weldania.lguipankterbaruofln.Audioplayer_1600054969_ebec602c26.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.weldania.lguipankterbaruofln.Audioplayer_1600054969_ebec602c26.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.weldania.lguipankterbaruofln.Audioplayer_1600054969_ebec602c26.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.weldania.lguipankterbaruofln.Audioplayer_1600054969_ebec602c26.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.weldania.lguipankterbaruofln.Audioplayer_1600054969_ebec602c26.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.weldania.lguipankterbaruofln.Audioplayer_1600054969_ebec602c26.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weldania.lguipankterbaruofln.Audioplayer_1600054969_ebec602c26.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.weldania.lguipankterbaruofln.Audioplayer_1600054969_ebec602c26.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds a saved playlist may age before a load treats it as stale; zero or a negative
     * value turns the check off, and a load intent without this extra gets one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Last status set by this instance; volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in a field so a cancel intent or onDestroy can reach the running expansion from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Serves both reading and writing: savePlaylist replaces it with a writer, which is why
     * onDestroy checks the status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loadTask;

    /**
     * Set by a cancel intent and never reset in this instance; the load and expand branches check
     * it after their work.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; a successful load or expand replaces it, and the save action writes whatever it
     * holds.
     */
    private static Playlist loadedPlaylist;


    public Audioplayer_1600054969_ebec602c26_PlaylistManager() {
        super("Audioplayer_1600054969_ebec602c26_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.weldania.lguipankterbaruofln.Audioplayer_1600054969_ebec602c26.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and also in isSaving, matching an expand that can both build and save
     * a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when no preferences or no stored status exist; a stored string that is
     * not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loadTask holds the writer built in savePlaylist, so it is left alone and a
        // save in progress is not marked cancelled; the expand task is cancelled in any status.
        if (this.status != PlaylistStatus.SAVING) {
            if (loadTask != null) {
                if (loadTask.isPending() || loadTask.isRunning())
                    loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning())
                expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default here is one day, but createLoadIntent always puts 0, which disables
                // the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or absent filename fails at once with ERROR_LOADING; when the filename
                // was null, the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading because a cancel can arrive from the main thread at any
                // point during loadPlaylist; any of the three flags turns the result into
                // CANCELLED_LOADING, even when a playlist was read.
                if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result covers a missing file, a stale file, a failed header and an I/O
                // error.
                if (loadedPlaylist != null) {
                    broadcastPlaylistFromFile(loadedPlaylist, filename);
                } else {
                    broadcastPlaylistNotFound(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the playlist left by an earlier load or expand; when there
                // is none, it fails with ERROR_EXPANDING and an error broadcast carrying neither
                // filename nor id.
                final Playlist basePlaylist = getLoadedPlaylist();
                Playlist playlist = null;
                if (basePlaylist != null) {
                    final String playlistId = basePlaylist.id;
                    // Each id names a string-array resource; an absent extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save, while a null one keeps the flag and then
                    // fails inside savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that came before this point skips the resource reads entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expandTask = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.expandTask;
                                // carry the base playlist's details over to the expanded one
                                expander.description = basePlaylist.description;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.author = basePlaylist.author;
                                expander.link = basePlaylist.link;
                                // The four arrays are passed in matching order, and the built
                                // result is turned into a Playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // A cancel during expansion is reported as CANCELLED_EXPANDING even when a
                    // playlist was produced, and that playlist is dropped.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // Order matters here. The status becomes EXPANDED before the audio service
                        // is told and the broadcast goes out, and broadcastPlaylistExpanded stores
                        // the playlist statically before any save, so a failed save still leaves
                        // the expanded playlist as the loaded one.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the playlist currently held statically; if nothing has been loaded or
                // expanded yet, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audioplayer_1600054969_ebec602c26_PlaylistManager.getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier load or expand instead of waiting behind it.
     * The cancel intent still passes to super, so it later reaches onHandleIntent, where it does
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();

                // stopSelf leads to onDestroy, which cancels any task still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a load request with a maximum age of 0, so the file is accepted however old its
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1600054969_ebec602c26_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Keeps the field and the preference in step: the field feeds this instance's broadcasts, and
     * the preference serves the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(final String extra, final PlaylistStatus status) {
        final SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(extra, status.name());
                // commit blocks until the value is written, which runs on the worker thread here.
                editor.commit();
            }
        }
    }

    /**
     * Reads only the header first, so stale or failed files are rejected before the full playlist
     * is read. For example, with now at 10000, timestamp at 4000 and maxAgeMillis at 5000, age is
     * 6000, which exceeds the limit, so the status becomes STALE and null is returned. A timestamp
     * later than now gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before the header is read, so the reading time does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
                loadTask.readHeader(this, filename);
                if (loadTask.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled header read returns null without setting a status, leaving LOADING
                // for the caller's cancel check to replace.
                if (loadTask.isCancelled() || loadTask.hasFailed())
                    return null;
                final long age = now - loadTask.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loadTask.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // The audio service hears about the playlist before the load branch broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, NOT_FOUND, apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Writes through a PlaylistLoader wrapped around the playlist. The outcome is reported by
     * either a saved broadcast or an error broadcast, and each carries the filename when it is not
     * null.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sends the current status name along with the filename and playlist id; null values are left
     * out rather than put as extras.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Also replaces the static loaded playlist, so later expand or save requests work on
            // the expanded one.
            loadedPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistFromFile(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored statically before the broadcast, so receivers calling getLoadedPlaylist see
            // the new playlist.
            loadedPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotFound(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
