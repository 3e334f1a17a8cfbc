package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread.
 * Cancellation is handled in onStartCommand on the main thread so it can reach work already
 * running. The status is also stored in shared preferences so other components can read it through
 * readStatus.
 */
public class Audioplayer_App_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.weldania.lguipankterbaruofln.Audioplayer_1600052826_986dbf69c9.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * This is 86,400,000 ms, and the int product fits. It is only the fallback for load requests
     * without EXTRA_MAX_AGE.
     */
    private static final long EXPIRATION_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
    private static final String ACTION_PREFIX = "com.weldania.lguipankterbaruofln.Audioplayer_1600052826_986dbf69c9.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_NAME_PREFIX = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_NAME_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_NAME_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_NAME_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_NAME_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAME_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAME_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_NAME_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_NAME_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAME_PREFIX + "SAVE_AFTER_EXPANDING";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread and read on the worker thread. Nothing resets it, so any later load
     * or expand request handled by this instance also reports cancellation.
     */
    private volatile boolean cancelled;
    // Current playlist: set after a successful load, after a successful expansion or through setCurrentPlaylist(),
    // and read through getCurrentPlaylist().
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and cancelled from onStartCommand or onDestroy on the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_App_PlaylistManager() {
        super("Audioplayer_1600052826_986dbf69c9_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * This method returns an intent that can be passed to the startService method.  When launched, the Playlist
     * manager will attempt to read a playlist file stored in the app's internal storage, without an age limit, and
     * broadcast the result for the main Activity.
     * @param filename - internal storage filename of the saved master playlist
     * @return the load Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_App_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist and overrides the 24-hour default
        // read in onHandleIntent.
        i.putExtra(EXTRA_MAX_AGE, (long) 0);
        return i;
    }

    /**
     * Keeps the field and the stored copy in step: the field feeds broadcasts and onDestroy, the
     * stored copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_STATUS, status);
    }

    private void storeStatus(String pref, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored name that no longer matches a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Loads a playlist from the local filesystem (if present) and updates the playlist status value.
     * @param filename from which to load a playlist
     * @param maxAge in milliseconds after which a present playlist should be considered too old/stale to be valid.
     * @return a playlist, if it was loaded or could be loaded succesfully, else null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading starts, so the time spent loading does not count towards
                // the playlist's age.
                long load_initiated = System.currentTimeMillis();
                loader.load(this, filename);
                // When the loader reports itself cancelled, the status stays as the caller set it;
                // when it reports a failure, the status is ERROR_LOADING. Either way null is returned.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Impose an age limit on loaded playlists, measured from the loader's timestamp
                    long playlist_age = (long) (load_initiated - loader.timestamp);
                    // A negative age, meaning a timestamp later than the load start, also counts
                    // as stale. Example: with maxAge 86,400,000, a timestamp 90,000,000 ms before
                    // load start gives STALE.
                    if (maxAge > 0 && (playlist_age < 0 || playlist_age > maxAge)) {
                        // File is too old - load operation failed
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Have a playlist, yay!
                        playlist = loader.getPlaylist(this);
                        // FRESH is stored before AudioService is told. currentPlaylist and the
                        // broadcast are updated later by the caller.
                        setStatus(PlaylistStatus.FRESH);
                        // Tell the Audio Service to get ready for the new playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // No previously saved master playlist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field is static so the playlist outlives this instance, which IntentService stops once
     * its queue is empty.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, so they report the last status written by any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status name lets receivers tell which operation failed. Filename and playlist id are
     * only added when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // With nothing to save or no target file, this reports ERROR_SAVING without touching
        // storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the write so onDestroy leaves the loader running during the
            // save.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets an ACTION_CANCEL reach the save as well.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every result path in onHandleIntent
        // broadcasts through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called to deliver the intent to the service: loads a previously saved playlist, expands the current playlist
     * from the app resources, or saves the current playlist.
     * @param intent received containing playlist-related info
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist from a file stored on this device
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default only applies when the extra is absent; createLoadIntent
                // always stores 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, EXPIRATION_AGE_MILLISECS);
                Playlist playlist = null;
                // An empty or missing filename is reported as an error before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a loaded playlist: currentPlaylist keeps its old
                    // value and an error is broadcast instead.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Playlist load operation has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status set by loadPlaylist, so receivers can tell, for
                            // example, STALE from NOT_FOUND.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            // Update the current playlist and tell the main Activity about the loaded playlist
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before broadcasting so receivers calling
                                // getCurrentPlaylist() see the loaded playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist using the playlist data stored in the app resources
                Playlist playlist = currentPlaylist;
                String playlist_id = null;
                Playlist expanded_playlist = null;
                String filename = null;
                boolean savePlaylist = false;
                // Without a current playlist nothing is expanded, and ERROR_EXPANDING is reported
                // with a null playlist id.
                if (playlist != null) {
                    playlist_id = playlist.id;
                    // Callers must supply all four resource ids. The default 0 is never a valid
                    // resource id, and getStringArray(0) throws Resources.NotFoundException, which
                    // is not caught here.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        savePlaylist = true;
                    }
                    // Checked once before expanding. A cancel that arrives later is seen through
                    // expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    } else {
                        if (playlist != null) {
                            // Get the new playlist data from the app resources
                            Resources resources = getResources();
                            if (resources != null) {
                                // Create a Playlist Expander object that will do this work
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] newPlaylistFiles = resources.getStringArray(filesResID);
                                    String[] newPlaylistTitles = resources.getStringArray(titlesResID);
                                    String[] newPlaylistDescriptions = resources.getStringArray(descriptionsResID);
                                    String[] newPlaylistTrackTypes = resources.getStringArray(trackTypesResID);
                                    // First copy the old playlist properties into the expander
                                    expander.tracks = playlist.tracks;
                                    expander.description = playlist.description;
                                    expander.trackOrder = playlist.trackOrder;
                                    expander.currentTrack = playlist.currentTrack;
                                    // Now add the items from the new playlist data
                                    expanded_playlist = expander.addItems(newPlaylistFiles, newPlaylistTitles,
                                            newPlaylistDescriptions, newPlaylistTrackTypes).toPlaylist();
                                }
                            }
                        }
                    }
                }
                // The playlist check keeps an expander left over from an earlier request from
                // deciding this result. A cancelled expansion discards its output and leaves
                // currentPlaylist unchanged.
                if (playlist != null && expander != null && expander.isCancelled()) {
                    // Playlist expansion operation has been cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else if (expanded_playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                } else {
                    // AudioService receives the expanded playlist; currentPlaylist switches to it
                    // below.
                    setStatus(PlaylistStatus.EXPANDED);
                    // If we expanded the current playlist, tell the Audio Service that it has a new playlist
                    AudioService.onPlaylistExpanded(expanded_playlist);
                    // Update the current playlist instance variable and tell the main Activity about the new "current" playlist
                    if (expanded_playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded_playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving comes after the EXPANDED broadcast, so the status moves through
                    // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(expanded_playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // An ACTION_CANCEL flags the running service instance as cancelled, cancels its work and stops it
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so the cancel
            // reaches work in progress instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even if requests are still
                // queued.
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        // This reads the in-memory status, and a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            // Cancel a running loader operation unless a save is in progress
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        // Attempt to cancel the Playlist Expander so that it stops running, to prevent a potential resource leak,
        // if this intent service is killed or stopped
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

}
