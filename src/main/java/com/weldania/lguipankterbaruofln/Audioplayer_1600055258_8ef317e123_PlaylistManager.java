/*
 * Loads, expands and saves a playlist on this IntentService's worker thread, and reports each
 * outcome through local broadcasts. Every step also writes its status to private shared
 * preferences, so other components can read it through the static status helpers. A load reads a
 * file through a PlaylistLoader, rejects it if too old, and keeps the result in the static
 * loadedPlaylist. An expand builds a new playlist from that one plus four string-array resources,
 * stores it and can save it. A cancel is handled on the main thread in onStartCommand, where it
 * sets volatile flags that the worker checks after a load or expand.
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

public class Audioplayer_1600055258_8ef317e123_PlaylistManager extends IntentService {
    /**
     * Base for the action strings, the broadcast strings and the preferences file name.
     */
    private static final String PACKAGE_NAME = "com.weldania.lguipankterbaruofln.Audioplayer_1600055258_8ef317e123";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";
    // Extras are keyed without the player part of the package name.
    private static final String EXTRA_PREFIX = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.";

    /**
     * onHandleIntent matches the incoming action against these strings; CANCEL is also intercepted
     * earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with the local manager in
     * this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Carries status.name() as it is at the moment of sending.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of 0, as createLoadIntent puts, turns the age check off; an intent lacking this
     * extra gets one day instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Preferences file where setStatus keeps the last status under the PROPERTY_STATUS key, as the
     * enum constant's name.
     */
    private static final String PREFERENCES = PACKAGE_NAME + ".PlaylistManager";
    private static final String PROPERTY_STATUS = "STATUS";


    /**
     * This prefix is shared by both ACTION_PREFIX and BROADCAST_PREFIX, so a string match on it
     * covers either kind.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    /**
     * Static, so it outlives each service instance. Load and expand replace it, save writes it
     * out, and the static accessors let other classes read or seed it.
     */
    private static Playlist loadedPlaylist;


    /**
     * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives, later load and expand intents handled by
     * this same instance also report as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1600055258_8ef317e123_PlaylistManager() {
        super("Audioplayer_1600055258_8ef317e123_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so a playlist of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600055258_8ef317e123_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an
     * IOException. A cancelled loader leaves the status unchanged; the other cases set it, a
     * failed loader to ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so age counts from the start of the load. A
                // loadedAt later than now gives a negative age, which counts as stale.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.loadedAt;

                    // Example: maxAge 86,400,000 (one day) and loadedAt two days back give an age
                    // of 172,800,000, which is over the limit, so the status is STALE and null is
                    // returned. A maxAge of 0 or less skips this check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty name, skips straight to ERROR_SAVING and an error
     * broadcast. The loader is stored in the field, so onDestroy, seeing SAVING, leaves it
     * running.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // This return keeps a successful save from reaching the error tail below.
                return;
            } catch (final IOException e) {
                // On an IOException, control falls through to ERROR_SAVING and an error broadcast
                // that carries fileName.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Updates both the field, which the broadcast extras read, and preferences, which the static
     * readers use.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PROPERTY_STATUS, status);
    }

    private void saveStatus(final String property, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(property, status.name());
                // commit writes before returning, so a receiver calling readStatus after the
                // broadcast that follows sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains(PROPERTY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These predicates read the persisted value, so they show whatever was last written, even by
     * an instance that has since been destroyed.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast helpers use this manager, so they only work after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here and may finish, while a running or pending
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy, not after the intents ahead of it.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The super call still queues every intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Unlike createLoadIntent, a load intent without a max-age extra rejects playlists
                // older than a day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename ends at ERROR_LOADING and an error broadcast, without
                // loading anything.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // A cancelled expander left over from an earlier expand in this instance also
                    // counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {

                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced before sending, so a receiver
                                // calling getLoadedPlaylist gets the new one.
                                loadedPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(loadedIntent);
                            }

                        } else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the static playlist. When that is null, the status
                // becomes ERROR_EXPANDING and the broadcast has no filename or id.
                final Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    final String playlistId;
                    Playlist expandedPlaylist = null;

                    playlistId = playlist.id;

                    // Missing extras default to 0, which is not a valid resource id, so
                    // getStringArray would throw for it.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null fileName passes the empty-string test, so the flag still makes
                    // shouldSave true, and savePlaylist then turns down the null name with
                    // ERROR_SAVING.
                    final boolean shouldSave = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion returns here, without building an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The expanded playlist keeps the loaded one's id, name, description,
                            // fileName, imageUrl and extra, and takes its track data from the four
                            // resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                expander.description = playlist.description;
                                expander.fileName = playlist.fileName;
                                expander.imageUrl = playlist.imageUrl;
                                expander.extra = playlist.extra;
                                expandedPlaylist = expander.setTrackData(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during build takes priority over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // AudioService is told first, then the static playlist is replaced and
                            // the broadcast goes out.
                            loadedPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }

                        // Saving follows the broadcast, so the status goes from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, fileName);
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
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist is loaded now; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    /**
     * The filename and playlist id extras are added only when non-null; the status extra is always
     * set from the field.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

}
