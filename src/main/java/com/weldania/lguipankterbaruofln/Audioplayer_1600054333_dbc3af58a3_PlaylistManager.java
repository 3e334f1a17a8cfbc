/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It records
 * progress as a PlaylistStatus in a field and in SharedPreferences, so other components can poll
 * it through the static readStatus helpers. onHandleIntent dispatches on the action: LOAD goes
 * through loadPlaylist, EXPAND builds a new playlist from the static currentPlaylist plus
 * string-array resources, and SAVE writes currentPlaylist through savePlaylist. Results go out as
 * local broadcasts, and a successful load or expand replaces currentPlaylist. A CANCEL intent is
 * caught in onStartCommand, on the main thread, which flags the running loader or expander so the
 * worker sees it once its current call returns.
 */
package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600054333_dbc3af58a3_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives a single intent and service instance within the process;
     * LOAD and EXPAND replace it, and EXPAND and SAVE read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Once a CANCEL intent sets this, it stays set for this service instance, and every later LOAD
     * or EXPAND on it reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * use it without a null check.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * In-memory copy of the last status; the error and not-loaded broadcasts send its name, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1600054333_dbc3af58a3_PlaylistManager() {
        super("Audioplayer_1600054333_dbc3af58a3_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as "never stale";
     * without the extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String s) {
        Intent intent = new Intent("com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager.action.LOAD", null, context, Audioplayer_1600054333_dbc3af58a3_PlaylistManager.class);
        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN until setStatus has stored something; valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    /**
     * Prefix shared by every action and broadcast name this class uses; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager.";
    }

    static void writeCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist, or null when the file is missing, unreadable, stale, failed or
     * cancelled, each leaving its own status for the not-loaded broadcast. The loader goes into
     * the field so onStartCommand can cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before open, so the age compares the file's timestamp with the moment the
                // request started.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                boolean opened;
                // A failed or cancelled open leaves playlist null. A failed one sets ERROR_LOADING,
                // a cancelled one leaves the status LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    opened = false;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    opened = true;
                }
                if (opened) {
                    boolean stale = false;
                    // A positive maximum age rejects files that are too old or dated in the future
                    long age = now - loader.timestamp;
                    if (0L < maxAge && (age < 0L || age > maxAge)) {
                        stale = true;
                    }
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Ends in SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast; a
     * null playlist, such as SAVE before any load, or a null or empty filename fails before the
     * disk is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field; onDestroy leaves the loader alone while the status is SAVING,
        // so a save in progress is not cancelled there.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so any readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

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
     * Receivers learn which failure happened from the status name; filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Called only from setStatus, always with the key "STATUS" that readStatus looks up.
     */
    private void storeStatus(String tag, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(tag, value.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Pending or running loads are cancelled, but not while saving; a pending or running
        // expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time. Each branch first sets
     * an in-progress status so that isLoadingOrExpanding and isSavingOrExpanding report it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a load cancelled late is
                    // reported as CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored as current before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        writeCurrentPlaylist(playlist);
                        broadcast.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                // EXPAND needs a playlist left by an earlier LOAD or EXPAND.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String id = current.id;
                    // All four array resource ids must be supplied; a missing extra gives 0.
                    int filesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
                    boolean runsave;
                    // A save is queued only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        runsave = true;
                    } else {
                        runsave = false;
                    }
                    Playlist expandedPlaylist = null;
                    // Cancelled before any work starts: report it and stop without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        expandedPlaylist = null;
                        if (resources != null) {
                            // Assigned to the field so a CANCEL arriving during the build can
                            // reach it through onStartCommand.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            String filenames[] = null;
                            String titles[] = null;
                            String descriptions[] = null;
                            String trackTypes[] = null;
                            if (expander != null) {
                                filenames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
                                expander.description = current.description;
                                expander.artworkUrl = current.artworkUrl;
                                expander.author = current.author;

                                expander.category = current.category;
                                // Description, artwork, author and category are copied from the
                                // current playlist before the tracks are added and the playlist
                                // built.
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the build wins over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Becomes current before the broadcast, so receivers read the expanded
                            // playlist.
                            writeCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (runsave) {
                            // Runs after the EXPANDED broadcast, so the status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; if nothing has been loaded, this ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME"));
            } else {
                "com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager.action.CANCEL"
                        .equals(action);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the job already
     * running instead of waiting behind it. The intent is still passed to super, and its queued
     * copy later does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled here so it takes effect while a request is still running
        if (intent != null && "com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service triggers onDestroy, which cancels any pending loader or
            // expander again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
