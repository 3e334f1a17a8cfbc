/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one intent at a
 * time, and reports each outcome through local broadcasts. Each step records its status in a
 * volatile field and, synchronously, in SharedPreferences under "STATUS", so other components can
 * query progress through the static read helpers without binding to the service. The loaded or
 * expanded playlist is kept in a static field; expand and save both act on it, so a load or
 * setCurrentPlaylist call must come before them. Cancellation arrives through onStartCommand on
 * the main thread, which flags the loader and expander that onHandleIntent may still be using.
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

public class Audioplayer_1600054385_e5966826e0_PlaylistManager extends IntentService {

  private static final String
    PKG_ROOT = "com.weldania.lguipankterbaruofln",
    PKG = PKG_ROOT + ".Audioplayer_1600054385_e5966826e0.PlaylistManager";
  private static final String
    ACTION_LOAD = PKG + ".action.LOAD",
    ACTION_SAVE = PKG + ".action.SAVE",
    ACTION_EXPAND = PKG + ".action.EXPAND",
    ACTION_CANCEL = PKG + ".action.CANCEL",
    EXTRA_FILENAME = PKG_ROOT + ".PlaylistManager.extra.FILENAME",
    EXTRA_PLAYLIST_ID = PKG_ROOT + ".PlaylistManager.extra.PLAYLIST_ID",
    EXTRA_STATUS = PKG_ROOT + ".PlaylistManager.extra.STATUS",
    EXTRA_MAX_AGE_MILLISECS = PKG_ROOT + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
    EXTRA_FILES_RES_ID = PKG_ROOT + ".PlaylistManager.extra.FILES_RES_ID",
    EXTRA_TITLES_RES_ID = PKG_ROOT + ".PlaylistManager.extra.TITLES_RES_ID",
    EXTRA_DESCRIPTIONS_RES_ID= PKG_ROOT + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    EXTRA_TRACK_TYPES_RES_ID = PKG_ROOT + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
    EXTRA_SAVE_AFTER_EXPANDING = PKG_ROOT + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    ACTION_PLAYLIST_LOADED = PKG + ".broadcast.PLAYLIST_LOADED",
    ACTION_PLAYLIST_NOT_LOADED = PKG + ".broadcast.PLAYLIST_NOT_LOADED",
    ACTION_PLAYLIST_SAVED = PKG + ".broadcast.PLAYLIST_SAVED",
    ACTION_PLAYLIST_EXPANDED = PKG + ".broadcast.PLAYLIST_EXPANDED",
    ACTION_ERROR = PKG + ".broadcast.ERROR";
  private static final String
    PREFS_NAME = PKG;
  /**
   * Used only when a load intent has no max-age extra; createLoadIntent always sets 0, which turns
   * the age check off.
   */
  private static final long PLAYLIST_MAX_AGE_DEFAULT = 86400000;//24 hours
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing shown resets it, so once set it marks every later intent of this instance as
   * cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so the playlist outlives the service instance, which stops after its queue empties;
   * expand and save read it from here.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  public Audioplayer_1600054385_e5966826e0_PlaylistManager() {super("Audioplayer_1600054385_e5966826e0_PlaylistManager");}
  /**
   * A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600054385_e5966826e0_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null for stale, missing, unreadable, failed or cancelled files. The status says which,
   * except that a cancelled load leaves it as it was.
   */
  private Playlist loadPlaylist(String filename, long maxage) {
    long timeDiff = 0;
    Playlist playlist = null;
    // A fresh loader per call, kept in the field so onStartCommand and onDestroy can cancel a read
    // in progress.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before opening, so the age is measured from the start of the load.
        long nowMillisecs = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled()) {
          if (!loader.isFailed()) {
            timeDiff = nowMillisecs - loader.timestamp;
            // Example: with maxage 86400000, a file stamped 25 hours ago gives timeDiff 90000000,
            // which is above maxage, so it is STALE; a future timestamp gives a negative diff and
            // is stale too; maxage 0 or below never marks a file stale.
            if (maxage > 0 && (timeDiff < 0 || timeDiff > maxage))
              setStatus(PlaylistStatus.STALE);
            else {
              playlist = loader.read(this);
              setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(playlist);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      }
      catch (FileNotFoundException ex) {setStatus(PlaylistStatus.NOT_FOUND);}
      catch (IOException ex) {ex.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);}
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it works while the service is not running; returns UNKNOWN if
   * no status was ever stored, and valueOf throws IllegalArgumentException if the stored string
   * names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS"))
        retval = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return retval;
  }

  public static String getPreferenceName() {return PKG + ".";}

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast without
   * writing; otherwise the status goes SAVING, then SAVED or ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // Kept in the field, but onDestroy skips cancelling it while the status is SAVING, so a
      // write in progress may finish.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException ex) {ex.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null);}
      }
    }
  }

  private void setStatus(PlaylistStatus newStatus) {
    // The field is set first because broadcastError reads it, so an error broadcast carries the
    // status set just before it.
    status = newStatus;
    storeStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void storeStatus(String key, PlaylistStatus status) {
    final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus in other components sees the new value as
        // soon as this returns.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the status field, so callers set the error status before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast in this class goes through this manager, so it must exist before any intent
    // is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is cancelled only while it is reading or writing and the service is not saving.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Falls back to 24 hours when the extra is absent.
        final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_DEFAULT);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          final Playlist playlist = loadPlaylist(filename, maxage);
          // Any of the three cancellation signals wins, even over a playlist already read, giving
          // CANCELLED_LOADING without updating currentPlaylist.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              final Intent intent1 = new Intent();
              if (playlist != null) {
                intent1.setAction(ACTION_PLAYLIST_LOADED);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                intent1.putExtra(EXTRA_FILENAME, filename);
                intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(intent1);
              }
            } else {
              // Here the status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
              // receivers why nothing was loaded.
              Intent intent1 = new Intent();
              intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
              intent1.addCategory(Intent.CATEGORY_DEFAULT);
              intent1.putExtra(EXTRA_STATUS, status.name());
              intent1.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(intent1);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist source = currentPlaylist;
        if (source != null) {
          final String playlistId = source.id;
          // Missing ids default to 0, which is not a valid resource id, so getStringArray throws
          // unless all four arrays are supplied.
          int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving happens only when the flag is set and the filename is not empty.
          boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (expander != null) {
                String[] sArray = resources.getStringArray(filesArrayResId);
                String[] tArray = resources.getStringArray(titlesArrayResId);
                String[] dArray = resources.getStringArray(descriptionsArrayResId);
                String[] ttArray = resources.getStringArray(trackTypesArrayResId);
                // Copies index, repeat, shuffle and position so playback state carries over to the
                // expanded playlist.
                expander.currentIndex = source.currentIndex;
                expander.repeat = source.repeat;
                expander.shuffle = source.shuffle;
                expander.position = source.position;
                playlist = expander.expand(sArray, tArray, dArray, ttArray).getPlaylist();
              }
            }
          }
          // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even
          // if a playlist came back.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent intent1 = new Intent();
              intent1.setAction(ACTION_PLAYLIST_EXPANDED);
              intent1.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(intent1);
            }
            // The save runs after the expanded broadcast, so receivers see EXPANDED before SAVING
            // and SAVED.
            if (save)
              savePlaylist(playlist, filename);
          } else {setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId);}
        } else {setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null);}
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, so a cancel reaches the work in
   * progress instead of waiting in the queue behind it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // The cancel intent is still queued by super, but onHandleIntent does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
