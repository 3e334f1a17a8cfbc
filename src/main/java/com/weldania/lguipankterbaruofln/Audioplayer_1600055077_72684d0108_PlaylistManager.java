/*
 * A background service that handles one intent at a time on a worker thread. It can load a
 * playlist from a file, expand the current playlist with tracks from string-array resources, or
 * save the current playlist to a file. Each step records its progress through setStatus, which
 * keeps the status in a field and also writes it to shared preferences, so the static getStatus
 * helpers can read it from elsewhere in the app. Outcomes are sent as local broadcasts whose
 * actions are getActionPrefix() plus a suffix. The static currentPlaylist is replaced by each
 * successful load or expand, and EXPAND and SAVE work on it, so they need an earlier load or a
 * setCurrentPlaylist call.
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

public class Audioplayer_1600055077_72684d0108_PlaylistManager extends IntentService {

    /**
     * Intent actions that onHandleIntent dispatches on; CANCEL takes effect in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = "com.weldania.lguipankterbaruofln.Audioplayer_1600055077_72684d0108.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.weldania.lguipankterbaruofln.Audioplayer_1600055077_72684d0108.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.weldania.lguipankterbaruofln.Audioplayer_1600055077_72684d0108.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.weldania.lguipankterbaruofln.Audioplayer_1600055077_72684d0108.PlaylistManager.action.CANCEL";

    // Broadcast actions, appended to getActionPrefix()
    private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED is sent when a load ends without a playlist and without a cancel; ERROR covers
     * bad input, cancels, and failures to expand or save.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "broadcast.ERROR";

    /**
     * FILENAME is read from incoming intents and also copied into outgoing broadcasts; STATUS and
     * PLAYLIST_ID are only ever put on broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the four string arrays that EXPAND reads and hands to addTracks together; a
     * missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a LOAD intent lacks the max-age extra; getLoadIntent always sets 0, which
     * turns the age test off.
     */
    private static final long MAX_AGE_MILLI_SECS_DEFAULT = DateUtils.DAY_IN_MILLIS;

    /**
     * Preferences file that holds the last status under PREFS_STATUS, so other components can read
     * it without talking to the service.
     */
    private static final String PREFS = "com.weldania.lguipankterbaruofln.Audioplayer_1600055077_72684d0108.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance and by the static accessors; it holds the last
     * playlist loaded, expanded or set from outside.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; savePlaylist also stores its loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once CANCEL sets this, it stays set for this instance, so each later LOAD or EXPAND it
     * handles reports a cancel.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status; broadcasts read it for EXTRA_STATUS, and setStatus mirrors it
     * into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1600055077_72684d0108_PlaylistManager() {
        super("Audioplayer_1600055077_72684d0108_PlaylistManager");
    }

    // Creates an intent that loads the specified file, whatever its age...
    static Intent getLoadIntent(Context context, String filename) {
        // Explicit intent to this service; a max age of 0 makes loadPlaylist accept the file
        // however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600055077_72684d0108_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Receivers register for this prefix followed by one of the broadcast suffixes above.
     */
    public static String getActionPrefix() {
        return "com.weldania.lguipankterbaruofln.Audioplayer_1600055077_72684d0108.PlaylistManager.";
    }

    // --------------------------------------------------------------------------------------------
    //
    // Lifecycle method overrides (onCreate, onDestroy etc)
    //
    // --------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any intent is handled, because every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish, while a load that is still loading or parsing is
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isParsing())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is, including during a save.
        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach
        // a loader or expander that the worker thread is still using. The intent still goes to
        // super, so CANCEL is also queued and later reaches onHandleIntent, which ignores it.
        if (intent!=null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader!=null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which runs its own cancel checks as well.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //
    // If a LOAD action is received ...
    //
    //     1. Create a PlaylistLoader which loads the playlist from the given file.
    //
    //     2a. If the data can be loaded and hasn't expired (its age is not more than
    //         MAX_AGE_MILLISECS) then a Playlist object is returned.
    //
    //     2b. If the data cannot be loaded, or its age is more than MAX_AGE_MILLISECS,
    //         then null is returned.
    //
    //     3a. If a non-null playlist is returned a PLAYLIST_LOADED action is broadcast.
    //
    //     3b. If the playlist is null a PLAYLIST_NOT_LOADED action is broadcast.
    //
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day; 0 or less means no age limit.
                final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLI_SECS_DEFAULT);

                // A null filename gives an error broadcast with no filename extra.
                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Get the loader to load the data from the file...
                Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

                // Checked after loading, because a cancel can arrive from the main thread during
                // the load, and a cancel wins over any result. In that case a playlist that
                // loadPlaylist already passed to AudioService is neither broadcast nor made
                // current.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The playlist hasn't been loaded, either because the saved version is too old
                    // or because it could not be loaded...

                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is STALE, NOT_FOUND or ERROR_LOADING here, the last also when the
                    // loader failed without throwing.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);

                } else {

                    if (playlist != null) {
                        // broadcastPlaylistLoaded also makes this playlist the currentPlaylist
                        // used by EXPAND and SAVE.
                        broadcastPlaylistLoaded(filename, playlist);
                    }

                }

            } else // Loads the expanded version of the current playlist...
            if (ACTION_EXPAND.equals(action)) {

                // Set before the checks, so an early return still leaves an error status in place
                // of EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so the rest of this step uses one reference even
                // if setCurrentPlaylist is called meanwhile.
                Playlist playlistSummary = currentPlaylist;

                // There is nothing to expand without a loaded or set playlist, so the error
                // carries neither a filename nor an id.
                if (playlistSummary==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlistSummary.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that isn't empty; an empty filename turns
                // saving off. A null filename with the flag set goes through, and savePlaylist
                // then ends in ERROR_SAVING.
                boolean saveAfterExpanding = ( "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

                Playlist expandedPlaylist = null;

                // The cancel flag is checked before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistSummary.id);
                    return;
                } else if (playlistSummary!=null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The new expander gets the summary's id and title; its description,
                        // album, image file and artist are copied onto it before tracks are added.
                        expander = new Playlist.PlaylistExpander(playlistSummary.id, playlistSummary.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = playlistSummary.description;
                            expander.album = playlistSummary.album;
                            expander.imageFile = playlistSummary.imageFile;
                            expander.artist = playlistSummary.artist;

                            // build returns the expanded playlist; a cancel that arrives during
                            // addTracks is detected below through isCancelled.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander wins over a built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {

                    if (expandedPlaylist != null) {
                        setStatus( PlaylistStatus.EXPANDED );

                        // AudioService gets the expanded playlist before the broadcast, and the
                        // broadcast then makes it current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Let the listeners know that the playlist has been expanded...
                        if (expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }

                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        // A null result, for example when getResources returned null, is reported
                        // with the playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set here so isSavingOrExpanding is true at once; savePlaylist sets it again, or
                // sets ERROR_SAVING if currentPlaylist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    //
    // Accessors/Setters for other objects
    //
    // --------------------------------------------------------------------------------------------

    static PlaylistStatus getStatus(ContextWrapper applicationContextWrapper) {
        // UNKNOWN is the answer when nothing has been written yet, such as before the service has
        // handled any intent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = applicationContextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs!=null && prefs.contains(PREFS_STATUS)) {
            // valueOf turns the stored name back into a status; only saveStatus writes this key,
            // and it always writes an enum name.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the stored status, not the field, so the answer holds across service instances and
     * from any component.
     */
    static boolean isExpanding(ContextWrapper applicationContextWrapper) {
        return (getStatus(applicationContextWrapper)==PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper applicationContextWrapper) {
        PlaylistStatus status = getStatus(applicationContextWrapper);
        return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper applicationContextWrapper) {
        PlaylistStatus status = getStatus(applicationContextWrapper);
        return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
    }

    // --------------------------------------------------------------------------------------------
    //
    // Loading and saving methods
    //
    // --------------------------------------------------------------------------------------------

    // Loads the data from the specified file...
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Each load gets a fresh loader, kept in the field so onStartCommand and onDestroy can
        // cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of this
                // call.
                long lNow = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed load returns null. A cancel leaves the status unchanged; a
                // failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = lNow - loader.timestamp;
                    // A file is accepted when the max age is 0 or less, or when its age lies
                    // between 0 and the max. For example, with a max of 86,400,000 ms, a file
                    // saved 2 hours earlier has an age of 7,200,000 and is FRESH; one saved 30
                    // hours earlier has 108,000,000 and is STALE; a timestamp in the future gives
                    // a negative age and is STALE.
                    if (maxAgeMillis <= 0 || (!(age < 0) && !(age > maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Let the audio service know about the loaded playlist...
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ffe) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to yield NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Saves the playlist to the specified file...
    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename gives an error broadcast with no filename extra.
        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus( PlaylistStatus.SAVING );

        // The loader wraps the playlist and is stored in the field; with the status at SAVING,
        // onDestroy leaves it running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);

                // The status is set before the broadcast, so receivers that call getStatus see
                // SAVED.
                setStatus( PlaylistStatus.SAVED );

                broadcastPlaylistSaved(filename);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError(filename, null);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    //
    // Status and broadcast methods
    //
    // --------------------------------------------------------------------------------------------

    private void setStatus(PlaylistStatus status) {
        // The field is set first and then the preferences, so broadcasts and getStatus readers
        // agree on the status.
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows.
                prefsEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers set the error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast is sent, so receivers that call
            // getCurrentPlaylist see it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist is made current before receivers are told.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other components install a playlist for EXPAND or SAVE without loading one from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
