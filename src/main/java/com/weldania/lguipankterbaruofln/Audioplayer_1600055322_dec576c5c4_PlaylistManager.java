/*
 * Runs playlist work on an IntentService's background thread. A LOAD intent reads a playlist file
 * and rejects it when it is older than a maximum age. EXPAND builds a fuller playlist from four
 * string-array resources and SAVE writes the current playlist to a file. The playlist in use is
 * held in a static field; load and expand replace it before their success broadcasts go out, and
 * AudioService is told of each new playlist. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so other components can poll it through readStatus and the
 * is* helpers. A CANCEL intent is handled in onStartCommand on the main thread, where it flags the
 * cancel and stops the running file task or expander; the worker checks for this once the load or
 * expand returns.
 */
package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1600055322_dec576c5c4_PlaylistManager extends IntentService {
  /**
   * Only used by getActionPrefix, which appends a dot to it.
   */
  private static final String PACKAGE_ACTION = "com.acmeapps.lguipankterbaruofln.Audioplayer_1600055322_dec576c5c4.PlaylistManager";
  /**
   * Name of the private shared preferences file that holds the last status under the key STATUS.
   */
  private static final String PREFS_KEY = "com.acmeapps.lguipankterbaruofln.Audioplayer_1600055322_dec576c5c4.PlaylistManager";
  public static final String ACTION_LOAD = "com.acmeapps.lguipankterbaruofln.Audioplayer_1600055322_dec576c5c4.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.acmeapps.lguipankterbaruofln.Audioplayer_1600055322_dec576c5c4.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.acmeapps.lguipankterbaruofln.Audioplayer_1600055322_dec576c5c4.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.acmeapps.lguipankterbaruofln.Audioplayer_1600055322_dec576c5c4.PlaylistManager.action.CANCEL";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.acmeapps.lguipankterbaruofln.Audioplayer_1600055322_dec576c5c4.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.acmeapps.lguipankterbaruofln.Audioplayer_1600055322_dec576c5c4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.acmeapps.lguipankterbaruofln.Audioplayer_1600055322_dec576c5c4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.acmeapps.lguipankterbaruofln.Audioplayer_1600055322_dec576c5c4.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.acmeapps.lguipankterbaruofln.Audioplayer_1600055322_dec576c5c4.PlaylistManager.broadcast.ERROR";
  private static final String EXTRA_FILENAME = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.STATUS";
  /**
   * Static, so it outlives one service instance and callers can reach it through the static
   * getter; handlePlaylistLoaded and handlePlaylistExpanded replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * These four fields are volatile because onStartCommand writes them on the main thread for a
   * cancel, while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.FileTask fileTask;
  private volatile Playlist.Expander expander;
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status; broadcastError and onDestroy read this copy rather than the
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;

  public Audioplayer_1600055322_dec576c5c4_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1600055322_dec576c5c4_PlaylistManager");
  }

  /**
   * Creates an intent that makes this service load a playlist from a file.
   *
   * @param context  context
   * @param filename the file name of the playlist
   * @see Context
   */
  static Intent createLoadIntent(Context context, String filename) {
    // An explicit intent, so only this service receives it.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600055322_dec576c5c4_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // zero means "load regardless of age"
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns true if there's work expanding a playlist.
   *
   * @param context
   * @return true if there's work expanding a playlist.
   */
  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted status, so it reflects the last setStatus call of any instance of the
    // service, even one that has stopped.
    PlaylistStatus setting = readStatus(context);
    return setting == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if there's work loading a playlist.
   *
   * @param context
   * @return true if there's work loading a playlist.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus x = readStatus(context);
    // Expanding counts as loading, and isSaving below also counts it as saving, since an expand
    // can end in a save.
    return x == PlaylistStatus.LOADING || x == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true if there's work saving a playlist.
   *
   * @param context
   * @return true if there's work saving a playlist.
   */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus x = readStatus(context);
    return x == PlaylistStatus.SAVING || x == PlaylistStatus.EXPANDING;
  }

  /**
   * Finds the status of the most recent operation
   *
   * @param context
   * @return the last playlist status
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Falls back to UNKNOWN until a status has been stored; a stored name is turned back into the
    // enum with valueOf.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        PREFS_KEY, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Returns the prefix of the action names defined by this class.
   *
   * @return the prefix of action names.
   */
  public static String getActionPrefix() {
    // Each ACTION_ and BROADCAST_ constant starts with this prefix, so receivers can match on it;
    // the EXTRA_ keys do not.
    return PACKAGE_ACTION + ".";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist value) {
    currentPlaylist = value;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts of this service stay within the app.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save is in progress its file task is left to finish; otherwise an unfinished file
    // task is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (this.fileTask != null && (this.fileTask.isPending() || this.fileTask.isRunning())) {
        this.fileTask.state = Playlist.FileTask.State.CANCELLED;
      }
    }
    // An unfinished expander is cancelled whatever the status.
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Asynchronously loads, expands or saves the playlist. Results are communicated via intents:
   * * BROADCAST_PLAYLIST_LOADED: successful loading of playlists.
   * * BROADCAST_PLAYLIST_NOT_LOADED: attempted but failed loading of playlists.
   * * BROADCAST_PLAYLIST_EXPANDED: detailed information about the tracks in a playlist was loaded.
   * * BROADCAST_PLAYLIST_SAVED: the current playlist was saved into a file.
   * * BROADCAST_ERROR: an operation failed or was cancelled.
   *
   * @param intent the value passed to {@link Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // Default limit of one day (1000 * 60 * 60 * 24 = 86,400,000 ms), used only when the
        // intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always sets 0, which turns the
        // age check off.
        long maxAge = 1000 * 60 * 60 * 24;
        maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        // A null or empty file name fails at once with ERROR_LOADING, before any file access.
        if (playlistFileName == null || "".equals(playlistFileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        } else {
          Playlist result = loadPlaylist(playlistFileName, maxAge);
          // A cancel outranks a loaded result. The playlist is dropped and CANCELLED_LOADING is
          // reported if the flag is set, or if the file task or an expander left by an earlier
          // expand in this instance is cancelled.
          if (cancelled || (this.fileTask != null && this.fileTask.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          } else if (result != null) {
            handlePlaylistLoaded(result, playlistFileName);
          } else {
            if (result == null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, the
              // last also when the file task failed.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              // annotate with metadata about the playlist file
              broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist old = getCurrentPlaylist();
        if (old == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          // Kept so that the error broadcasts below can name the playlist being expanded.
          String oldId = old.id;
          // Each id must name a string array; a missing extra gives 0, which getStringArray
          // rejects with Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag and a name that is not empty; a null name passes here and
          // becomes ERROR_SAVING in savePlaylist.
          boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist;
          // A cancel that arrived before this point ends the expand without reading any resources.
          if (cancelled) {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, old.id);
            return;
          } else {
            if (old != null) {
              Resources resources = getResources();
              if (resources != null) {
                this.expander = new Playlist.Expander(old.id, old.title);
                if (expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // carry the old playlist's details over to the expanded one
                  expander.description = old.description;
                  expander.artwork = old.artwork;
                  expander.category = old.category;
                  expander.author = old.author;
                  // A null result here ends in ERROR_EXPANDING below.
                  playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                } else {
                  playlist = null;
                }
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          }
          // Cancellation is checked before the result, so the result is discarded whenever the
          // expander reports itself cancelled.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist, before handlePlaylistExpanded makes it the
            // current one.
            AudioService.onPlaylistExpanded(playlist);
            handlePlaylistExpanded(playlist);
            // The save comes after the EXPANDED broadcast, so a caller gets PLAYLIST_EXPANDED
            // first and then PLAYLIST_SAVED or ERROR.
            if (save) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist old = getCurrentPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves the current playlist; savePlaylist reports ERROR_SAVING if there is none.
        savePlaylist(old, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Nothing is written for a null playlist or for a null or empty name.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      this.fileTask = new Playlist.FileTask(playlist);
      if (fileTask == null) {
        return;
      }
      // On success the status becomes SAVED before PLAYLIST_SAVED is sent; an IOException gives
      // ERROR_SAVING and BROADCAST_ERROR carrying the file name.
      try {
        fileTask.save(this, filename);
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
   * Passes messages to the {@link Service#onStartCommand} method to the
   * base class as required plus takes action such as cancels onging async
   * tasks if these exist.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Stays set for the rest of this instance, so any later load or expand that the instance
        // handles is reported as cancelled.
        this.cancelled = true;
        if (fileTask != null) {
          fileTask.state = Playlist.FileTask.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping also runs onDestroy, which again cancels tasks that are still pending or
        // running.
        stopSelf();
      }
    }
    // The base class queues intents for onHandleIntent one at a time, so CANCEL has to act here
    // rather than wait behind the work it is meant to stop.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null on a cancel, a failure, a stale or missing file, or an IOException, leaving the
   * matching status for the caller to broadcast; on success the status is FRESH.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist result = null;
    fileTask = new Playlist.FileTask();
    if (fileTask != null) {
      try {
        // Taken before loading, so the time the load takes counts toward the age.
        long now = System.currentTimeMillis();
        fileTask.load(this, filename);
        // A cancel leaves the status LOADING on this path; a failure sets ERROR_LOADING.
        if (fileTask.isCancelled() || fileTask.isFailed()) {
          if (fileTask.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return result;
        }
        long ageMilliseconds = now - fileTask.timestamp;
        // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, the file is STALE; a
        // negative age, meaning a timestamp in the future, is STALE as well; maxAge 0 skips the
        // check.
        if (maxAge > 0L && (ageMilliseconds < 0L || ageMilliseconds > maxAge)) {
          setStatus(PlaylistStatus.STALE);
          return result;
        }
        result = fileTask.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(result);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void setStatus(PlaylistStatus value) {
    // The field feeds broadcasts and onDestroy, and the persisted copy feeds readStatus.
    this.status = value;
    saveStatus("STATUS", value);
  }

  private void saveStatus(String key, PlaylistStatus setting) {
    SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, setting.name());
        // commit writes synchronously on the worker thread, so readStatus sees the new status as
        // soon as this returns.
        editor.commit();
      }
    }
  }

  private void handlePlaylistLoaded(Playlist result, String filename) {
    if (result != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Set before sending, so a receiver that calls getCurrentPlaylist sees the new playlist.
      setCurrentPlaylist(result);
      // annotate with metadata about the playlist file
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
      broadcaster.sendBroadcast(broadcastIntent);
    }
  }

  private void handlePlaylistExpanded(Playlist result) {
    if (result != null) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(result);
      // annotate with metadata about the playlist file
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
      broadcaster.sendBroadcast(broadcastIntent);
    }
  }

  private void broadcastSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Takes the status field, so callers must call setStatus first; the file name and playlist id
    // are added only when they are not null.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }
}
