/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to the app through local broadcasts. LOAD reads a stored playlist through a
 * PlaylistLoader and, if it is fresh, makes it the static current playlist. EXPAND builds a new
 * playlist from string-array resources plus the current playlist's metadata, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so the static status helpers can answer from any context. A CANCEL intent flags the
 * running loader or expander from onStartCommand, ahead of the queue.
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

public class Audioplayer_1600053554_e435f97390_PlaylistManager extends IntentService {
  private static final String TAG = "Audioplayer_1600053554_e435f97390_PlaylistManager";

  static final String PLAYER_PACKAGE_NAME = "com.weldania.lguipankterbaruofln.Audioplayer_1600053554_e435f97390";

  static final String PREFS_NAME = PLAYER_PACKAGE_NAME + ".PlaylistManager";
  static final String PREFS_FILENAME_ROOT = PREFS_NAME + ".";

  static final String SAVED_STATUS_PREFS_KEY = "STATUS";
  static final String SAVED_STATUS_PREFS_DEFAULT = PlaylistStatus.UNKNOWN.name();

  private static final String ACTION_LOAD = PLAYER_PACKAGE_NAME + ".PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = PLAYER_PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = PLAYER_PACKAGE_NAME + ".PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = PLAYER_PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = PLAYER_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYER_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYER_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = PLAYER_PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = PLAYER_PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";

  // default maximum age of a stored playlist before it counts as stale
  private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

  private static final String EXTRA_ROOT = "com.weldania.lguipankterbaruofln.PlaylistManager";

  private static final String EXTRA_FILENAME = EXTRA_ROOT + ".extra.FILENAME";
  private static final String EXTRA_STATUS = EXTRA_ROOT + ".extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + ".extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT + ".extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + ".extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT + ".extra.TITLES_RES_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_ROOT + ".extra.FILES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT + ".extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT + ".extra.TRACK_TYPES_RES_ID";

  /**
   * Static, so it outlives each service instance; it is set only by successful load or expand
   * broadcasts and by setCurrentPlaylist, and EXPAND and SAVE read it, so one of those must happen
   * first or they report an error status.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread; savePlaylist also replaces the loader.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;

  private LocalBroadcastManager broadcastManager;

  /**
   * Once set by CANCEL it is never cleared in this instance, so later LOAD or EXPAND jobs still
   * queued report cancellation.
   */
  private volatile boolean cancelled = false;

  /**
   * Mirrors the last status written to preferences and is sent in the not-loaded and error
   * broadcasts, so receivers can tell the kinds of failure apart.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1600053554_e435f97390_PlaylistManager() {
    super(TAG);
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so any readable stored playlist
   * counts as fresh; the 24-hour default applies only when this extra is absent.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600053554_e435f97390_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // onStartCommand runs on the main thread while a job may be running in onHandleIntent, so
    // cancelling here reaches work that is already underway; super still queues the CANCEL intent,
    // and onHandleIntent ignores it.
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
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // stop a loader or expander that is still at work when the service goes away
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        // A missing or empty filename is rejected before a loader is created; the error broadcast
        // carries no filename extra when it was null.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
          return;
        }

        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

        // All three cancel sources are checked after the load, so a cancel that arrives mid-load
        // reports CANCELLED_LOADING even if a playlist was built; a null playlist otherwise means
        // NOT_FOUND, STALE or ERROR_LOADING, which the not-loaded broadcast carries.
        if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
          if (playlist != null)
            sendLoadedBroadcast(filename, playlist);
          else
            sendNotLoadedBroadcast(filename);
        } else {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        String id = null;
        // Read once into a local so the whole expansion uses one playlist even if the static field
        // is replaced meanwhile.
        final Playlist toExpand = currentPlaylist;

        if (toExpand != null) {
          id = toExpand.id;
          // Each id defaults to 0, which is never a valid resource id, so callers must supply all
          // four arrays or getStringArray throws.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String savedFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(savedFilename)
                                                 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, toExpand.id);
            return;
          } else if (toExpand != null) {
            final Resources resources = getResources();
            if (resources != null) {

              // Stored in the field before expand() runs so a CANCEL handled on the main thread
              // can reach it.
              expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);

              if (expander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = toExpand.description;
                expander.link = toExpand.link;
                expander.author = toExpand.author;
                expander.imageUrl = toExpand.imageUrl;

                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Checked before the null test, so a cancelled expansion reports CANCELLED_EXPANDING
          // even when a partial playlist was returned.
          if (expander != null && expander.isCancelled()) {
            // playlist was being expanded and then forcibly cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, id);
          } else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told before the broadcast, and the save, if requested, runs only
              // after both.
              AudioService.onPlaylistExpanded(playlist);
              sendExpandedBroadcast(playlist);
              if (saveAfterExpanding)
                savePlaylist(playlist, savedFilename);
            } else {
              // playlist not at all expanded
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              sendErrorBroadcast(null, id);
            }
          }
        } else {
          // no loaded playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves the static current playlist; if none was loaded, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    } // intent not null
  }

  /**
   * Returns the built playlist only when the load succeeded and is fresh; otherwise it returns
   * null with the reason left in status, except that a cancelled load leaves LOADING for the
   * caller to replace.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Taken before load so time spent reading does not count toward the playlist's age.
        final long loadStart = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          final long age = loadStart - loader.timestamp;
          // Example: with a max age of 86,400,000 and a stored timestamp 90,000,000 ms before
          // loadStart, age exceeds the limit and the result is STALE; a timestamp later than
          // loadStart gives a negative age, also STALE.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.buildPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        } // playlist loaded or failed
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } // loader was successfully created
    return playlist;
  } // loadPlaylist

  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Replacing the loader while status is SAVING makes onDestroy leave this save running.
    loader = new Playlist.PlaylistLoader(playlist);

    if (loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
      }
    }
  } // savePlaylist

  /**
   * valueOf throws IllegalArgumentException on a name that is not a PlaylistStatus constant;
   * putStatus only ever stores constant names.
   */
  static PlaylistStatus getStatus(final ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences savedValues = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (savedValues != null) {
      if (savedValues.contains(SAVED_STATUS_PREFS_KEY))
        playlistStatus =
            PlaylistStatus.valueOf(savedValues.getString(SAVED_STATUS_PREFS_KEY, SAVED_STATUS_PREFS_DEFAULT));
    }
    return playlistStatus;
  }

  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    // commit writes synchronously, so status readers in other components see the change before the
    // matching broadcast is sent.
    putStatus(SAVED_STATUS_PREFS_KEY, status);
  }

  private void putStatus(final String statusKey, final PlaylistStatus status) {
    SharedPreferences savedValues = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (savedValues != null) {
      SharedPreferences.Editor savedEditor = savedValues.edit();
      if (savedEditor != null) {
        savedEditor.putString(statusKey, status.name());
        savedEditor.commit();
      }
    }
  }

  public static String getPrefsName() {
    // Returns PREFS_NAME followed by a dot, a prefix rather than the name of the status
    // preferences file.
    return PREFS_FILENAME_ROOT;
  }

  private void sendLoadedBroadcast(final String filename, final Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      // Updating the current playlist here means only a load that was not cancelled and produced a
      // playlist replaces it.
      currentPlaylist = playlist;

      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcastManager.sendBroadcast(intent);
    }
  }

  private void sendNotLoadedBroadcast(final String filename) {
    final Intent intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  private void sendExpandedBroadcast(final Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();

      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);

      currentPlaylist = playlist;

      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      broadcastManager.sendBroadcast(intent);
    }
  }

  private void sendSavedBroadcast(final String filename) {
    final Intent intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  private void sendErrorBroadcast(final String filename, final String id) {
    final Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (id != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, id);

    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(final ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    // Reads the persisted status, so it works from any component without a running service.
    return (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(final ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    // Counts EXPANDING as loading too.
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(final ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    // Counts EXPANDING as saving too, since an expansion may end in a save.
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
}
