/*
 * A background service that loads, expands and saves the shared playlist, taking LOAD, EXPAND and
 * SAVE intents one at a time on its worker thread. CANCEL is handled in onStartCommand on the
 * calling thread, so it can reach a job already running. Progress is kept in a volatile status
 * field and mirrored into SharedPreferences under "STATUS", so other components can query it
 * through the static getStatus, isLoading, isExpanding and isSaving. Results go out as local
 * broadcasts, and loaded or expanded playlists also go to AudioService. The static currentPlaylist
 * links the actions: EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist
 * left there.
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

public class Audioplayer_1600055139_3b2969f255_PlaylistManager extends IntentService {
    
    /**
     * Created in onCreate; every broadcast method uses it, so none of them can run earlier.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written by onStartCommand and read by the worker thread. Nothing here resets it, so once set
     * it stays set for this instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single run of the service and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read these from another thread to cancel work
     * in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader loader;
   

public Audioplayer_1600055139_3b2969f255_PlaylistManager() {
        super("Audioplayer_1600055139_3b2969f255_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a stored playlist of any age. An intent without
     * this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.weldania.lguipankterbaruofln.Audioplayer_1600055139_3b2969f255.PlaylistManager.action.LOAD", null, context, Audioplayer_1600055139_3b2969f255_PlaylistManager.class);
        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

  /**
   * Returns a playlist only on a FRESH load; every other outcome returns null and leaves the
   * reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
       PlaylistStatus playlistStatus;
      loader = new Playlist.PlaylistLoader();
       Playlist playlist = null;
       if (loader != null) {
           try {
              // Taken before open, so the age is measured from when the load began. For example,
              // with a timestamp one hour old and a one-day limit, the age is 3,600,000 ms, within
              // 86,400,000 ms, so the playlist is FRESH.
              long currentTimeMillis = System.currentTimeMillis();
               loader.open(this, filename);
               // A cancelled open sets no status here and leaves LOADING for the caller to report;
               // a failed one sets ERROR_LOADING.
               if (!loader.isCancelled() && !loader.hasFailed()) {
                   long age = currentTimeMillis - loader.timestamp;
                   // A non-positive maximum age accepts a playlist of any age
                   if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                       // A timestamp in the future gives a negative age, which counts as STALE
                       // unless the limit is non-positive.
                       playlist = loader.read(this);
                       setStatus(PlaylistStatus.FRESH);
                       // AudioService gets the playlist before onHandleIntent checks for
                       // cancellation, so it can receive a playlist that is then reported as
                       // CANCELLED_LOADING.
                       AudioService.onPlaylistLoaded(playlist);
                   } else {
                       setStatus(PlaylistStatus.STALE);
                   }
               } else if (loader.hasFailed()) {
                   setStatus(PlaylistStatus.ERROR_LOADING);
               }
           } catch (FileNotFoundException e) {
              playlistStatus = PlaylistStatus.NOT_FOUND;
               setStatus(playlistStatus);
           } catch (IOException e) {
              e.printStackTrace();
              playlistStatus = PlaylistStatus.ERROR_LOADING;
               setStatus(playlistStatus);
           }
       }
       return playlist;
   }

    /**
     * Reads the mirrored status, so it works without a running service instance. A missing key
     * gives UNKNOWN; saveStatus only ever stores enum names, which valueOf accepts.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600055139_3b2969f255.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }

    /**
     * Broadcast actions are this prefix plus "broadcast.NAME"; receivers must register the same
     * strings. The intent extras use a different key prefix.
     */
    public static String getPrefix() {
        return "com.weldania.lguipankterbaruofln.Audioplayer_1600055139_3b2969f255.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. The return after a successful save keeps control from falling through to that
     * error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
       if (!(playlist == null || filename == null) && !"".equals(filename)) {
          setStatus(PlaylistStatus.SAVING);
          loader = new Playlist.PlaylistLoader(playlist);
          if (loader == null) {
               return;
          }
          try {
              if (false) {
                  throw (IOException) null;
               }
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
              broadcastSaved(filename);
               return;
           } catch (IOException e) {
              e.printStackTrace();
           }
       }
       setStatus(PlaylistStatus.ERROR_SAVING);
       broadcastError(filename, null);
   }

    /**
     * Keeps the field and the stored copy in step; broadcastError reads the field, so callers set
     * status before reporting.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String tag, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600055139_3b2969f255.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(tag, playlistStatus.name());
                // commit writes synchronously on the worker thread, so a later getStatus from
                // another component sees this value.
                edit.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null; the status extra always comes from
     * the current field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

   static Playlist getCurrentPlaylist() {
       return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
       return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

   /**
    * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
    * both return true.
    */
   static boolean isSaving(ContextWrapper contextWrapper) {
       PlaylistStatus status = getStatus(contextWrapper);
       return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
       super.onCreate();
       this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader in the middle of a save is left alone so the save is not marked cancelled; a
      // pending or running expander is cancelled in every case.
      if (this.status != PlaylistStatus.SAVING) {
          Playlist.PlaylistLoader playlistLoader = this.loader;
           if (playlistLoader != null && (playlistLoader.isPending() || this.loader.isRunning())) {
               this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           }
       }
       Playlist.PlaylistExpander playlistExpander = this.expander;
       if (playlistExpander != null && (playlistExpander.isPending() || this.expander.isRunning())) {
           this.expander.cancel();
       }
       super.onDestroy();
   }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without touching status.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055139_3b2969f255.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before validation, so status queries report loading as soon as
            // this job starts.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading, so a cancel that arrives mid-load discards even a playlist
            // read successfully.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast so receivers calling getCurrentPlaylist get the
                // new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(loadedIntent);
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, the last also
            // when the open failed.
            notLoadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(notLoadedIntent);
            return;
        }
        if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055139_3b2969f255.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            // Expansion needs a playlist already in currentPlaylist; without one the error
            // broadcast carries neither filename nor id.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            boolean saveAfterExpanding = false;
            // Each id names a string-array resource read during expansion, so the caller must
            // supply all four.
            int filesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
            // A null filename also passes this test; savePlaylist then rejects it with
            // ERROR_SAVING after the expansion has already been broadcast.
            if (!"".equals(filename)
                    && intent.getBooleanExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                saveAfterExpanding = true;
            }
            Playlist expanded;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expanded = null;
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        // The id and name go in through the constructor; these copies carry over
                        // the rest of the source playlist's settings before expansion.
                        playlistExpander.uri = playlist.uri;
                        playlistExpander.shuffle = playlist.shuffle;
                        playlistExpander.title = playlist.title;
                        playlistExpander.timestamp = playlist.timestamp;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
            }
            // Checked after expand, so a cancel during expansion discards the result and keeps the
            // old currentPlaylist.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // Status is EXPANDED when AudioService and receivers are told. An optional save
                // then moves it on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                expandedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                this.broadcaster.sendBroadcast(expandedIntent);
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055139_3b2969f255.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again for valid input; with no current playlist it ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME"));
            return;
        }
        if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055139_3b2969f255.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
       if (intent != null && "com.weldania.lguipankterbaruofln.Audioplayer_1600055139_3b2969f255.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
           this.cancelled = true;
          Playlist.PlaylistLoader playlistLoader = this.loader;
          if (playlistLoader != null) {
              playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           }
           Playlist.PlaylistExpander playlistExpander = this.expander;
           if (playlistExpander != null) {
               playlistExpander.cancel();
          }
           // Stopping the service runs onDestroy, which repeats the cancellation of any live
           // loader and expander.
           stopSelf();
       }
       return super.onStartCommand(intent, flags, startId);
   }
}
