/*
 * An IntentService that loads, expands and saves a Playlist, handling one request at a time on its
 * worker thread and choosing the work by the intent action. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers can query
 * progress from any Context. Each outcome goes out as a local broadcast carrying the filename,
 * playlist id or status. The loaded or expanded playlist is kept in a static field that EXPAND and
 * SAVE work on, so a LOAD or setCurrentPlaylist must come first. CANCEL is acted on in
 * onStartCommand on the main thread, so it can reach work that is already running.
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

public class Audioplayer_1600054028_2b7755b95d_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.weldania.lguipankterbaruofln";

    /**
     * Request actions pick the branch in onHandleIntent; the broadcast actions below are sent only
     * through LocalBroadcastManager, so they are delivered inside this app's process.
     */
    private static final String ACTION_LOAD   = PACKAGE_NAME + ".Audioplayer_1600054028_2b7755b95d" + ".PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE   = PACKAGE_NAME + ".Audioplayer_1600054028_2b7755b95d" + ".PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".Audioplayer_1600054028_2b7755b95d" + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".Audioplayer_1600054028_2b7755b95d" + ".PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED        = PACKAGE_NAME + ".Audioplayer_1600054028_2b7755b95d" + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED    = PACKAGE_NAME + ".Audioplayer_1600054028_2b7755b95d" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED      = PACKAGE_NAME + ".Audioplayer_1600054028_2b7755b95d" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED         = PACKAGE_NAME + ".Audioplayer_1600054028_2b7755b95d" + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                  = PACKAGE_NAME + ".Audioplayer_1600054028_2b7755b95d" + ".PlaylistManager.broadcast.ERROR";


    /**
     * Extra keys are shared by request intents and result broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name. STATUS_KEY, declared at the end of the last line, is the preference key
     * that holds that name.
     */
    private static final String EXTRA_FILENAME                    = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID                = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID               = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID          = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID                 = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS                      = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING        = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS           = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";   private static final String STATUS_KEY = "STATUS";

    /**
     * A single preference file holds the last status written by setStatus, and readStatus reads it
     * back.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + ".Audioplayer_1600054028_2b7755b95d" + ".PlaylistManager";

    /**
     * Builds a LOAD request intent targeting this service, for the caller to start.
     */
    static Intent loadIntent(Context context,
                             String filename) {
        Intent playlistIntent =
            new Intent(ACTION_LOAD, null, context, Audioplayer_1600054028_2b7755b95d_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
        // is accepted; without this extra onHandleIntent would default to one day.
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }

    /**
     * currentPlaylist is static so the static accessors and later requests see it; status is
     * volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * writes it.
     */
    private static Playlist currentPlaylist; private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in fields so that a CANCEL or onDestroy on the main thread can reach whichever loader
     * or expander the worker is using.
     */
    private volatile Playlist.PlaylistLoader    loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent on the main thread and checked by the worker between steps.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast method relies on it being set.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1600054028_2b7755b95d_PlaylistManager() {
        super("Audioplayer_1600054028_2b7755b95d_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. status tells
     * these apart, except that a cancelled loader leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before loading starts, so a CANCEL arriving mid-load can mark this
        // loader cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long millis = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled loader matches neither branch, so null is returned and
                // onHandleIntent reports the cancellation.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = millis - loader.timestamp;

                    // Stale only when a positive max age is given; e.g. with 86,400,000 ms and a
                    // timestamp two days old, the age is 172,800,000 ms and status becomes STALE,
                    // and a timestamp in the future gives a negative age, which is also STALE.
                    if (!(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist on the worker thread, before
                        // onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper whether or not this service
     * is running; UNKNOWN is returned when nothing was stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String titleText = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(titleText);
        }

        return status;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE work on without going through a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist,
        String filename) {
        // A missing playlist or empty name fails at once; the error broadcast then carries
        // ERROR_SAVING, and the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);


        // Replaces the shared loader with one wrapping the playlist; while status is SAVING,
        // onDestroy leaves this loader alone.
        loader = new Playlist.PlaylistLoader(playlist);


        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            // SAVED is set before the broadcast, so a receiver calling readStatus already sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);

    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    private void writeStatus(String title,
                             PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(title, status.name());
                // commit writes synchronously, so readStatus called right after from another
                // component returns the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename,
                                String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status set just before this call, which tells receivers which step failed or
        // was cancelled.
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers reflect only the last status written; a status is not cleared when the service
     * stops, so it stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);

        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained once here so the handlers on the worker thread can broadcast without looking it
        // up again.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed; a load is, so
        // the worker stops treating it as live.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Only an expander that has started or is still running is cancelled.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so helpers report loading as
                // soon as the request is picked up.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; loadIntent always passes 0.
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a CANCEL that arrives during the
                // load wins even if a playlist came back.
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);

                    // status here is STALE, NOT_FOUND or ERROR_LOADING, which tells
                    // receivers why nothing was loaded.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(i);
                } else {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;

                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist already held in currentPlaylist from an earlier LOAD,
                // EXPAND or setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = currentPlaylist.id;

                int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty check, so with the flag set savePlaylist runs
                // and then fails with ERROR_SAVING.
                boolean shouldSave =
                    !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                        false);

                Playlist playlist = null;

                // A cancel seen before the expander is built stops the request here with
                // CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // The new expander replaces the field before work starts, so CANCEL and
                        // onDestroy act on this one.
                        expander =
                            new Playlist.PlaylistExpander(currentPlaylist.id,
                                                          currentPlaylist.name);
                        if (expander != null) {
                            String[] files       = res.getStringArray(filesResId);
                            String[] titles      = res.getStringArray(titlesResId);
                            String[] descs       = res.getStringArray(descriptionsResId);
                            String[] trackTypes  = res.getStringArray(typesResId);
                            // Metadata is copied from the current playlist, so the expanded
                            // playlist keeps its description, artwork, author and creation time.
                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            expander.author = currentPlaylist.author;
                            expander.created = currentPlaylist.created;

                            // The four arrays come from the resource ids in the intent and are
                            // passed to addTracks in matching order.
                            playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                        }
                    }
                }

                // As with loading, a cancelled expander takes priority over any playlist that was
                // built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified on the worker thread before the expanded broadcast
                    // goes out.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the current one, so a later SAVE writes
                        // the expanded version.
                        currentPlaylist = playlist;

                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(i);
                    }

                    // Saving runs after the expanded broadcast, so status moves from EXPANDED
                    // through SAVING to SAVED or ERROR_SAVING.
                    if (shouldSave) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current; with none held, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            // This runs on the main thread as each intent arrives, before it is queued for the
            // worker, so CANCEL can act while another request is still running.
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels a running load or
                // expander again.
                stopSelf();
            }
        }

        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
