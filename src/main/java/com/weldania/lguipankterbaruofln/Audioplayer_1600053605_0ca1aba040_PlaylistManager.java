/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records its progress as a PlaylistStatus in two places:
 * the volatile status field and private shared preferences, which other components can poll
 * through the static getStatus helpers. Results go out as local broadcasts. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later expand and save requests read. A
 * cancel intent is handled in onStartCommand on the main thread, by flagging the loader and
 * expander that the worker thread checks.
 */
package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600053605_0ca1aba040_PlaylistManager extends IntentService {

  /**
   * Intent extra keys for incoming requests; the filename and playlist id keys are also reused in
   * the outgoing broadcasts.
   */
  private static final String FILENAME_BUNDLE_KEY = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME";
  private static final String MAX_AGE_MILLISECS_BUNDLE_KEY = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String PLAYLIST_ID_BUNDLE_KEY = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Extras carrying the resource ids of four string arrays, which the expander combines into
   * tracks.
   */
  private static final String FILES_RES_ID_BUNDLE_KEY = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID_BUNDLE_KEY = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID_BUNDLE_KEY = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID_BUNDLE_KEY = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String SAVE_AFTER_EXPANDING_BUNDLE_KEY = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Actions of the local result broadcasts; STATUS_BUNDLE_KEY carries the status name on error and
   * not-loaded broadcasts.
   */
  private static final String PLAYLIST_LOADED_BROADCAST = "com.weldania.lguipankterbaruofln.Audioplayer_1600053605_0ca1aba040.PlaylistManager.broadcast.PLAYLIST_LOADED",
    PLAYLIST_EXPANDED_BROADCAST = "com.weldania.lguipankterbaruofln.Audioplayer_1600053605_0ca1aba040.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
    PLAYLIST_NOT_LOADED_BROADCAST = "com.weldania.lguipankterbaruofln.Audioplayer_1600053605_0ca1aba040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
    PLAYLIST_SAVED_BROADCAST = "com.weldania.lguipankterbaruofln.Audioplayer_1600053605_0ca1aba040.PlaylistManager.broadcast.PLAYLIST_SAVED",
    ERROR_BROADCAST = "com.weldania.lguipankterbaruofln.Audioplayer_1600053605_0ca1aba040.PlaylistManager.broadcast.ERROR",
    STATUS_BUNDLE_KEY = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS";

  /**
   * Applies only when a load intent has no max-age extra: 60*60*24*1000 = 86,400,000 ms.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 60 * 60 * 24 * 1000; // 24 hrs.

  private static final String ACTION_LOAD = "com.weldania.lguipankterbaruofln.Audioplayer_1600053605_0ca1aba040.PlaylistManager.action.LOAD",
    ACTION_EXPAND = "com.weldania.lguipankterbaruofln.Audioplayer_1600053605_0ca1aba040.PlaylistManager.action.EXPAND",
    ACTION_SAVE = "com.weldania.lguipankterbaruofln.Audioplayer_1600053605_0ca1aba040.PlaylistManager.action.SAVE",
    ACTION_CANCEL = "com.weldania.lguipankterbaruofln.Audioplayer_1600053605_0ca1aba040.PlaylistManager.action.CANCEL";

  /**
   * Shared by every instance and by static callers; set when a playlist is loaded or expanded, and
   * read by expand and save.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy cancel
   * them from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * In-memory copy of the persisted status, used to fill the status extra of broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel intent and never reset in this class, so it stays true for the rest of
   * this service instance.
   */
  private volatile boolean cancelled;

  public Audioplayer_1600053605_0ca1aba040_PlaylistManager() {
    // The name labels the IntentService worker thread.
    super(Audioplayer_1600053605_0ca1aba040_PlaylistManager.class.getSimpleName());
  }

  /*
   * Returns an intent for loading the playlist with the given filename.
   */
  static Intent createLoadIntent(final Context ctx, final String filename) {
    final Intent i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1600053605_0ca1aba040_PlaylistManager.class);
    i.putExtra(FILENAME_BUNDLE_KEY, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so the saved playlist is read
    // whatever its timestamp.
    i.putExtra(MAX_AGE_MILLISECS_BUNDLE_KEY, 0L);
    return i;
  }

  /**
   * Reads the header first and reads the body only when the saved timestamp is within
   * maxAgeMillis. Returns null when the playlist is stale, cancelled, missing or unreadable, with
   * the reason recorded in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return null;
    }
    Playlist result = null;
    PlaylistStatus stat;
    try {
      final long startTime = System.currentTimeMillis();
      loader.readHeader(this, filename);
      if (! loader.isCancelled() && ! loader.isFailed()) {
        // A saved playlist older than maxAgeMillis, or dated in the future, counts as stale.
        final long age = startTime - loader.timestamp;
        // With maxAgeMillis 86,400,000, a header stamped 90,000,000 ms before startTime is stale,
        // and so is one stamped 5,000 ms after it (age -5,000).
        if (maxAgeMillis > 0 &&
            (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          result = loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service gets the playlist here, before onHandleIntent sends the loaded
          // broadcast.
          AudioService.onPlaylistLoaded(result);
        }
      } else if (loader.isFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      // If the header read was cancelled, the status is left as the caller set it.
      return result;
    } catch (final FileNotFoundException fnfe) {
      // A missing file is reported as NOT_FOUND, kept apart from other read failures.
      stat = PlaylistStatus.NOT_FOUND;
    } catch (final IOException ioe) {
      ioe.printStackTrace();
      stat = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(stat);
    return result;
  }

  /**
   * Writes p to filename and reports the outcome through the status and broadcasts; a null
   * playlist or a null or empty filename fails at once as ERROR_SAVING.
   */
  private void savePlaylist(final Playlist p, final String filename) {
    if (p == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // SAVING is set before writing, so onDestroy leaves this loader running instead of cancelling
    // it.
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(p);
    if (loader == null) {
      return;
    }
    try {
      loader.writePlaylist(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (final IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * These static queries read the persisted status, so they work from any component without a
   * service instance.
   */
  static boolean isExpanding(final ContextWrapper ctx) {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus stat = getStatus(ctx);
    return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper ctx) {
    final PlaylistStatus stat = getStatus(ctx);
    return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus getStatus(final ContextWrapper ctx) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // The preferences file is named by the action prefix minus its trailing dot; putStatus must
    // use the same name.
    final SharedPreferences sharedPrefs = ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (sharedPrefs != null) {
      if (sharedPrefs.contains("STATUS")) {
        // The stored string is an enum name written by putStatus; valueOf throws on any other
        // value.
        result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  /**
   * Updates both the in-memory copy used in broadcasts and the persisted copy read by getStatus.
   */
  private void setStatus(final PlaylistStatus stat) {
    status = stat;
    putStatus("STATUS", stat);
  }

  private void putStatus(final String key, final PlaylistStatus val) {
    final SharedPreferences sharedPrefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    if (sharedPrefs != null) {
      final SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString(key, val.name());
        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        editor.commit();
      }
    }
  }

  /**
   * The status name tells receivers which stage failed; filename and id are added only when they
   * are non-null.
   */
  private void broadcastError(final String filename, final String id) {
    final Intent i = new Intent();
    i.setAction(ERROR_BROADCAST);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(STATUS_BUNDLE_KEY, status.name());
    if (filename != null) {
      i.putExtra(FILENAME_BUNDLE_KEY, filename);
    }
    if (id != null) {
      i.putExtra(PLAYLIST_ID_BUNDLE_KEY, id);
    }
    broadcastManager.sendBroadcast(i);
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent i = new Intent();
    i.setAction(PLAYLIST_SAVED_BROADCAST);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(FILENAME_BUNDLE_KEY, filename);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Obtained in onCreate; every broadcast goes through it, so broadcasts stay inside this app's
   * process.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public static String getActionPrefix() {
    return "com.weldania.lguipankterbaruofln.Audioplayer_1600053605_0ca1aba040.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // On shutdown, cancels an unfinished load but not a save in progress; an unfinished expansion
    // is cancelled too.
    if (status != PlaylistStatus.SAVING &&
        loader != null &&
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null &&
        (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread, one intent at a time in arrival order.
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(FILENAME_BUNDLE_KEY);
      // createLoadIntent passes 0, so the 24-hour default applies only to load intents without
      // this extra.
      final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_BUNDLE_KEY, DEFAULT_MAX_AGE_MILLISECS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      final Playlist p = loadPlaylist(filename, maxAgeMillis);
      // A cancel from onStartCommand during the load overrides any result, even a playlist that
      // was read.
      if (cancelled ||
          (loader != null && loader.isCancelled()) ||
          (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if (p != null) {
        broadcastPlaylistLoaded(filename, p);
      } else {
        // Reached when the playlist was stale, missing or unreadable; the status extra says which.
        broadcastPlaylistNotLoaded(filename);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      // Expansion builds a new playlist from the current playlist's metadata and four parallel
      // string-array resources.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist pp = getCurrentPlaylist();
      if (pp == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      } else {
        final String id = pp.id;
        final int filesResId = intent.getIntExtra(FILES_RES_ID_BUNDLE_KEY, 0);
        final int titlesResId = intent.getIntExtra(TITLES_RES_ID_BUNDLE_KEY, 0);
        final int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_BUNDLE_KEY, 0);
        final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_BUNDLE_KEY, 0);
        final String filename = intent.getStringExtra(FILENAME_BUNDLE_KEY);
        // Saving after expansion needs both the flag and a filename other than the empty string.
        final boolean savePlaylistAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_BUNDLE_KEY, false);
        final Playlist expandedPlaylist;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, pp.id);
          expandedPlaylist = null;
          return;
        } else if (pp != null) {
          final Resources res = getResources();
          if (res == null) {
            expandedPlaylist = null;
          } else {
             expander = new Playlist.PlaylistExpander(pp.id, pp.name);
             if (expander != null) {
              final String[] files = res.getStringArray(filesResId),
                             titles = res.getStringArray(titlesResId),
                             descs = res.getStringArray(descsResId),
                             trackTypes = res.getStringArray(trackTypesResId);
              expander.description = pp.description;
              expander.artwork = pp.artwork;
              expander.author = pp.author;
              expander.genre = pp.genre;
              // The expander takes the id, name and metadata of the current playlist and the track
              // data from the arrays.
              expandedPlaylist = expander.expand(files, titles, descs, trackTypes).toPlaylist();
             } else {
              expandedPlaylist = null;
             }
          }
        } else {
          expandedPlaylist = null;
        }
        // A cancel during expansion wins over any playlist that was built.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        } else if (expandedPlaylist != null) { // Broadcast playlist and
                                               // possibly save it to file.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          broadcastPlaylistExpanded(expandedPlaylist);
          if (savePlaylistAfterExpanding) {
            // The expanded playlist is broadcast first and then saved, so the final status becomes
            // SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, filename);
          }
        } else { // Error.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      }
    } else if (ACTION_SAVE.equals(action)) {
      // Saves whatever playlist was last loaded or expanded; savePlaylist reports ERROR_SAVING if
      // there is none.
      setStatus(PlaylistStatus.SAVING);
      final Playlist p = getCurrentPlaylist();
      final String filename = intent.getStringExtra(FILENAME_BUNDLE_KEY);
      savePlaylist(p, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Do nothing.
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
   * already running on the worker thread instead of waiting behind it.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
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
    // The cancel intent is still queued and handled as a no-op in onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastPlaylistLoaded(final String filename, final Playlist p) {
    if (p != null) {
      final Intent i = new Intent();
      i.setAction(PLAYLIST_LOADED_BROADCAST);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist becomes the shared current playlist before receivers are told; the broadcast
      // carries only the filename and id, so receivers read the playlist through
      // getCurrentPlaylist.
      currentPlaylist = p;
      i.putExtra(FILENAME_BUNDLE_KEY, filename);
      i.putExtra(PLAYLIST_ID_BUNDLE_KEY, p.id);
      broadcastManager.sendBroadcast(i);
    }
  }

  private void broadcastPlaylistExpanded(final Playlist p) {
    if (p != null) {
      final Intent i = new Intent();
      i.setAction(PLAYLIST_EXPANDED_BROADCAST);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // As with loading, receivers get only the id and read the expanded playlist through
      // getCurrentPlaylist.
      currentPlaylist = p;
      i.putExtra(PLAYLIST_ID_BUNDLE_KEY, p.id);
      broadcastManager.sendBroadcast(i);
    }
  }

  private void broadcastPlaylistNotLoaded(final String filename) {
    final Intent i = new Intent();
    i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(STATUS_BUNDLE_KEY, status.name());
    i.putExtra(FILENAME_BUNDLE_KEY, filename);
    broadcastManager.sendBroadcast(i);
  }
}
