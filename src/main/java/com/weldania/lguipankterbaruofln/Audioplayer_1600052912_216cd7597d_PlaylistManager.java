/*
 * Runs playlist work in the background: it loads a playlist file, expands the shared current
 * playlist from string-array resources, and saves a playlist to a file. Each job arrives as an
 * Intent and is handled one at a time on the IntentService worker thread. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static helpers can
 * query progress from any ContextWrapper. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. A cancel request is caught in onStartCommand on
 * the main thread, which flags the active loader or expander while onHandleIntent is still
 * working.
 */
package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Audioplayer_1600052912_216cd7597d_PlaylistManager extends IntentService {

  /**
   * Prefix for the request actions and the broadcast actions; the extras below use a separate,
   * shorter prefix.
   */
  private static final String ACTION_PREFIX = "com.weldania.lguipankterbaruofln.Audioplayer_1600052912_216cd7597d.PlaylistManager.";
  /**
   * Name of the private preferences file that holds the persisted status under
   * STATUS_PREFERENCE_TAG.
   */
  private static final String PREFS_NAME = "com.weldania.lguipankterbaruofln.Audioplayer_1600052912_216cd7597d.PlaylistManager";

  public static final String EXTRA_PREFIX =
    "com.weldania.lguipankterbaruofln.PlaylistManager.extra.";

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
  public static final String PLAYLIST_LOADED_BROADCAST_ACTION =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED_BROADCAST_ACTION =
    BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  public static final String ERROR_BROADCAST_ACTION =
    BROADCAST_ACTION_PREFIX + "ERROR";

  /**
   * Preference key for the last status; its value is always an enum constant name, written by
   * putStatus.
   */
  public static final String STATUS_PREFERENCE_TAG = "STATUS";

  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  /**
   * The loader, expander and cancelled fields are volatile because onHandleIntent writes them on
   * the worker thread while onStartCommand and onDestroy read or change them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader=null;
  private volatile Playlist.PlaylistExpander expander=null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled=false;

  // The playlist last loaded or expanded, shared with the rest of the app.
  private static Playlist currentPlaylist=null;
  /**
   * Created in onCreate; every broadcast method depends on it, and onCreate runs before any intent
   * is handled.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audioplayer_1600052912_216cd7597d_PlaylistManager() {
    super("Audioplayer_1600052912_216cd7597d_PlaylistManager");
  }

  /**
   * Max age 0 turns off the staleness test in loadPlaylist, because that test needs a positive
   * limit, so the file is accepted whatever its timestamp. Without this extra, onHandleIntent
   * would fall back to one day.
   */
  static Intent loadIntent(Context ctx, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, ctx,
                          Audioplayer_1600052912_216cd7597d_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 
               (long) 0);
    return i;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or reported in error. For
   * cancellation no status is set here, so it stays LOADING; a loader error sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long max_age_in_millisecs) {
    Playlist p=null;

    // Kept in a field, not a local, so that onStartCommand and onDestroy can mark it cancelled
    // while open or read is running.
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The current time is taken before opening the file, so the age is measured from when the
        // request started.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        if ((!loader.isCancelled()) &&
            (!loader.hasError())) {
          // For example, with a one-day limit of 86,400,000 ms and a timestamp two days old, age
          // is 172,800,000, which is greater than the limit, so the status becomes STALE and p
          // stays null. A timestamp in the future gives a negative age and is also treated as
          // stale.
          long age = now - loader.timestamp;
          if ((max_age_in_millisecs > (long) 0) &&
              ((age < (long) 0) ||
               (age > max_age_in_millisecs))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            p = loader.read(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(p);
          }
        } else if (loader.hasError()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch(java.io.FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (java.io.IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return(p);
  }

  /**
   * Returns UNKNOWN if the key has never been written. Enum valueOf throws
   * IllegalArgumentException for a string that is not a constant name, but putStatus only ever
   * stores name() values.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus rc = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((sp != null) && (sp.contains(STATUS_PREFERENCE_TAG))) {
      rc = PlaylistStatus.valueOf(sp.getString(STATUS_PREFERENCE_TAG,
                                               PlaylistStatus.UNKNOWN.name()));
    }

    return(rc);
  }

  public static String getActionPrefix() {
    return(ACTION_PREFIX);
  }

  /**
   * Sets the static playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
   */
  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * A playlist is written only if it is non-null and the filename is non-empty. A rejected input
   * or an IOException on write both end in ERROR_SAVING and an error broadcast with the filename.
   * Success gives SAVED and a saved broadcast.
   */
  private void savePlaylist(Playlist p, String filename) {
    if ((p != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field. Because the status is already SAVING, onDestroy will not mark
      // this writer cancelled.
      loader = new Playlist.PlaylistLoader(p);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch(java.io.IOException ioe) {
        ioe.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field and the preference are updated together. broadcastError and the not-loaded broadcast
   * read the field, so the status must be set before they are sent.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus(STATUS_PREFERENCE_TAG,newStatus);
  }

  private void broadcastSaved(String filename) {
    Intent i = new Intent();

    i.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME,filename);

    broadcastManager.sendBroadcast(i);
  }

  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(key,value.name());
        // commit() writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        ed.commit();
      }
    }
  }

  /**
   * Always includes the current status name, so callers set the status first. The filename and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlist_id) {
    Intent i = new Intent();

    i.setAction(ERROR_BROADCAST_ACTION);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS,status.name());
    if (filename!=null) {
      i.putExtra(EXTRA_FILENAME,filename);
    }
    if (playlist_id!=null) {
      i.putExtra(EXTRA_PLAYLIST_ID,playlist_id);
    }

    broadcastManager.sendBroadcast(i);
  }

  static Playlist getCurrentPlaylist() { return(currentPlaylist); }

  /**
   * These helpers read the persisted status, not the instance field, so they work without a
   * running service instance.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    return(readStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status=readStatus(ctx);

    return((status == PlaylistStatus.LOADING) ||
           (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status=readStatus(ctx);

    return((status == PlaylistStatus.SAVING) ||
           (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is left alone during SAVING, so an in-progress write is not flagged as cancelled.
    if ((status != PlaylistStatus.SAVING) &&
        (loader != null) &&
        (loader.isPending() ||
         loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((expander != null) &&
        (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before the filename is checked, so a missing filename moves the
        // status from LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day
        final long max_age_in_millisecs =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                              1000*60*60*24);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // Cancellation is checked before the result. A cancelled load reports CANCELLED_LOADING,
          // even though loadPlaylist left the status at LOADING.
          Playlist pl = loadPlaylist(filename,max_age_in_millisecs);
          if ((cancelled) ||
              ((loader != null) && (loader.isCancelled())) ||
              ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (pl != null) {
            if (pl != null) {
              Intent i = new Intent();

              i.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
              i.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = pl;
              i.putExtra(EXTRA_FILENAME,filename);
              i.putExtra(EXTRA_PLAYLIST_ID,
                         pl.id);

              broadcastManager.sendBroadcast(i);
            }
          } else {
            // Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
            // so receivers can tell why nothing was loaded.
            Intent i = new Intent();

            i.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_STATUS,status.name());
            i.putExtra(EXTRA_FILENAME,filename);

            broadcastManager.sendBroadcast(i);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Reads the static field once, so a concurrent setCurrentPlaylist call cannot swap the
        // source part-way through the expand.
        Playlist p = currentPlaylist;
        if (p == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final Playlist source = p;
        String playlist_id = p.id;

        // The four array resource ids all default to 0 when absent; each one is passed straight to
        // getStringArray below.
        int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
        int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
        int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
        int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
        boolean save = false;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs the flag to be true and a filename other than "". A null filename still
        // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
        if ((!"".equals(filename)) &&
            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false))) {
          save = true;
        }

        if (cancelled == true) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, p.id);
          p = null;
          return;
        } else if (p != null) {
          Resources res = getResources();
          if (res != null) {
            expander = new Playlist.PlaylistExpander(p.id, p.name);
            if (expander != null) {
              String[] file_list = res.getStringArray(files_res_id);
              String[] title_list = res.getStringArray(titles_res_id);
              String[] description_list = res.getStringArray(descriptions_res_id);
              String[] track_type_list = res.getStringArray(track_types_res_id);

              // The expander constructor takes only the id and name, so the remaining metadata is
              // copied from the source playlist by hand.
              expander.title = p.title;
              expander.author = p.author;
              expander.description = p.description;
              expander.coverArt = p.coverArt;

              p = expander.expand(file_list, title_list,description_list, track_type_list).toPlaylist();
            } else {
              p = null;
            }
          } else {
            p = null;
          }
        } else{
          p = null;
        }
        // An expander cancelled during expand reports CANCELLED_EXPANDING with the original
        // playlist id, and neither the current playlist nor the file is touched.
        if ((expander != null) && (expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist_id);
        } else if (p != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // Order of steps: notify AudioService, replace currentPlaylist, broadcast the new id,
          // then optionally save the expanded playlist to the given file.
          AudioService.onPlaylistExpanded(p);

          if (p != null) {
            Intent i = new Intent();

            i.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            i.putExtra(EXTRA_PLAYLIST_ID,p.id);

            broadcastManager.sendBroadcast(i);
          }
          if (save) {
            savePlaylist(p,filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, playlist_id);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVING is set here and set again inside savePlaylist. If the input is rejected,
        // savePlaylist ends at ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist,
                     intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startID) {
    // Runs on the main thread as each start request arrives, so cancelling does not wait behind
    // the job in progress. The cancelled flag is never reset in this class, so later requests
    // handled by the same instance report cancellation. The cancel intent is still passed to super
    // and reaches onHandleIntent, where it does nothing.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled=true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null) {
        expander.cancel();
      }

      stopSelf();
    }
    return(super.onStartCommand(intent, flags, startID));
  }
}
