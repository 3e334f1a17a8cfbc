/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work by the action of each incoming intent. Progress and outcomes are recorded as a
 * status, both in a field and in private shared preferences, so the static query methods can read
 * it from any context without a service instance. A loaded or expanded playlist is kept in a
 * static field shared with callers, handed to AudioService, and announced through local broadcasts
 * that carry the filename, the playlist id or the status. A CANCEL intent is caught in
 * onStartCommand on the main thread and sets volatile flags that the worker checks after each
 * step.
 */
package com.weldania.lguipankterbaruofln;

import static com.weldania.lguipankterbaruofln.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.weldania.lguipankterbaruofln.Playlist.PlaylistExpander;
import com.weldania.lguipankterbaruofln.Playlist.PlaylistLoader;
import com.weldania.lguipankterbaruofln.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read by onDestroy on the main thread; setStatus mirrors
     * every change into preferences.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; EXPAND and SAVE requests read it, and so do
     * getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load or save, so that cancellation and onDestroy act on the operation in
     * progress.
     */
    private volatile PlaylistLoader playlistIO;
    private volatile PlaylistExpander expander;

    public static String getActionPrefix()
    {
        return "com.weldania.lguipankterbaruofln.Audioplayer_1600054443_155f7d3bed.PlaylistManager.";
    }

    public PlaylistManager()
    {
        super("Audioplayer_1600054443_155f7d3bed_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the freshness check in loadPlaylist, so any file that is read
     * successfully is accepted whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.weldania.lguipankterbaruofln.Audioplayer_1600054443_155f7d3bed.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Builds a playlist only if the read was neither cancelled nor failed and the stored timestamp
     * is fresh enough. Returns null when the file is missing, unreadable, stale, cancelled or
     * failed; in the last two cases no status is set here, so the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        playlistIO = new PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus failedStatus;
        try{
            // Taken before the read, so the time spent reading does not count toward the age.
            long now = System.currentTimeMillis();
            playlistIO.read(this, filename);
            if(!playlistIO.isCancelled() && !playlistIO.isFailed()){
                long age = now - playlistIO.timestamp;
                // Example: a maxAge of 86400000 and a timestamp one hour old give an age of
                // 3600000, which is accepted; a timestamp later than now gives a negative age and
                // counts as STALE.
                if(maxAge <= 0L || age >= 0L && age <= maxAge){
                    playlist = playlistIO.createPlaylist(this);
                    setStatus(FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }else{
                    setStatus(STALE);
                }
            }

            return playlist;
        }
        catch(FileNotFoundException e)
        {
            failedStatus = NOT_FOUND;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            failedStatus = ERROR_LOADING;
        }
        // Reached only from the catch blocks, because the try block returns on every other path.
        setStatus(failedStatus);
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without any write
     * attempt. Callers learn the result only from the SAVED or ERROR broadcast.
     */
    private void savePlaylist(Playlist p, String filename)
    {
        if(p == null || filename == null || "".equals(filename))
        {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(SAVING);
        playlistIO = new PlaylistLoader(p);
        try{
            playlistIO.write(this, filename);
            setStatus(SAVED);
            broadcastSaved(filename);
            return;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step: the field feeds broadcast extras, and the
     * stored copy feeds the static getStatus helpers.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        storeStatus("STATUS", s);
    }

    /**
     * Reads what setStatus stored, returning UNKNOWN when nothing has been stored yet, so
     * activities can poll progress without binding to the service.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        SharedPreferences s = c.getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600054443_155f7d3bed.PlaylistManager", Context.MODE_PRIVATE);

        if(s == null || !s.contains("STATUS")) {
            return UNKNOWN;
        }
        return PlaylistStatus.valueOf(s.getString("STATUS", UNKNOWN.name()));
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus s = getStatus(c);
        return s == LOADING || s == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c)
    {
        return getStatus(c) == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus s = getStatus(c);
        return s == SAVING || s == EXPANDING;
    }

    /**
     * commit writes synchronously before returning, unlike apply.
     */
    private void storeStatus(String tag, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600054443_155f7d3bed.PlaylistManager", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString(tag, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; the filename
     * and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistUri)
    {
        Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054443_155f7d3bed.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
        if(playlistUri != null)
            intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlistUri);
        // Sent through LocalBroadcastManager, so only receivers in this app's process get it.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054443_155f7d3bed.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, a busy loader is left alone so a save in progress is not marked cancelled;
        // a read in progress is marked CANCELLED.
        if(status != SAVING && playlistIO != null && (playlistIO.isPending() || playlistIO.isRunning()))
                playlistIO.state = LoaderState.CANCELLED;

        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so LOAD,
     * EXPAND and SAVE never overlap within one instance. Intents with any other action, CANCEL
     * included, pass through with no effect.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.weldania.lguipankterbaruofln.Audioplayer_1600054443_155f7d3bed.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(LOADING);
            String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
            // A missing extra means a one-day limit; buildLoadIntent always sets 0, which removes
            // the limit.
            long maxAge = intent.getLongExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename))
            {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked after the load, so a playlist read just before a cancel is discarded and
            // reported as CANCELLED_LOADING.
            if(cancelled || playlistIO != null && playlistIO.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else
            if(playlist == null)
            {
                // The status extra holds NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the
                // loader reported failure without an exception.
                Intent broadcast = new Intent();
                broadcast.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054443_155f7d3bed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            Intent broadcast = new Intent();
            broadcast.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054443_155f7d3bed.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast is sent, so receivers that call getCurrentPlaylist on
            // receipt see the new playlist.
            currentPlaylist = playlist;
            broadcast.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        } else
            if("com.weldania.lguipankterbaruofln.Audioplayer_1600054443_155f7d3bed.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(EXPANDING);
                Playlist expanded = null;
                Playlist playlist = currentPlaylist;
                if(playlist == null)
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = playlist.id;
                // All four array ids must be supplied; the default of 0 is not a valid resource
                // id, and getStringArray would throw.
                int filesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");

                // A null filename still passes this check, and savePlaylist then rejects it with
                // ERROR_SAVING; only an empty filename skips the save.
                boolean runsave = !"".equals(filename) && intent.getBooleanExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if(cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts from the current playlist's id and name and copies its
                    // metadata before the four arrays add tracks.
                    expander = new PlaylistExpander(playlist.id, playlist.name);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.author = playlist.author;
                    expander.description = playlist.description;
                    expander.genre = playlist.genre;
                    expander.artwork = playlist.artwork;

                    expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
                // A cancel from the main thread takes priority over any result that build
                // returned.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else
                if(expanded != null)
                {
                    setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054443_155f7d3bed.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // As with loading, this is set before the broadcast; a requested save runs
                    // only after listeners have been told.
                    currentPlaylist = expanded;
                    broadcast.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(broadcast);
                    if(runsave)
                        savePlaylist(expanded, filename);
                } else
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else
                if("com.weldania.lguipankterbaruofln.Audioplayer_1600054443_155f7d3bed.PlaylistManager.action.SAVE".equals(action))
                {
                    setStatus(SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME"));
                }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here on the main thread because the worker may be busy with the current request;
        // the flags and loader state are changed directly so the running work sees them.
        if(intent != null && "com.weldania.lguipankterbaruofln.Audioplayer_1600054443_155f7d3bed.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistIO != null)
                playlistIO.state = LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed to super, which queues it; onHandleIntent later
        // ignores that action.
        return super.onStartCommand(intent, flags, startId);
    }
}
