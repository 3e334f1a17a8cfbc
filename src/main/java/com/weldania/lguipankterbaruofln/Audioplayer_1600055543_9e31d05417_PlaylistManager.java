/*
 * Runs playlist loading, saving and resource-driven expansion as queued jobs on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Every job step goes through
 * setStatus, which writes the status to an instance field and to private SharedPreferences, so the
 * static is...() helpers can query progress from any context without a service instance.
 * Cancellation arrives through onStartCommand on the calling thread, and the worker sees it
 * through volatile fields. The loaded or expanded playlist is kept in a static field that the
 * EXPAND and SAVE jobs read, so those jobs only work once a playlist has been loaded or set.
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

public class Audioplayer_1600055543_9e31d05417_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.weldania.lguipankterbaruofln";

	// Extras passed into intents:
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	/**
	 * Keys of the intent extras; the trailing comments tell which jobs read each one.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";							// from/to file
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";		// from file
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";					// for expanding
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";				// for expanding
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";	// for expanding
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";		// for expanding
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	// for expanding
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Common prefix of the actions and broadcasts of this service
	private static final String SERVICE_PREFIX = PACKAGE_NAME + ".Audioplayer_1600055543_9e31d05417.PlaylistManager.";

	// Intents this service understands:
	private static final String ACTION_PREFIX = SERVICE_PREFIX + "action.";
	/**
	 * Returns the common prefix that begins every action and every broadcast name defined here.
	 */
	public static String getActionPrefix() {
		return SERVICE_PREFIX;
	}
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Broadcasts this service sends:
	private static final String BROADCAST_PREFIX = SERVICE_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Shared preferences holding the status:
	private static final String ROOT_STATE = PACKAGE_NAME + ".Audioplayer_1600055543_9e31d05417.PlaylistManager";
	private static final String STATE_STATUS = "STATUS";

	/**
	 * Shared by all instances and threads. It is written by setCurrentPlaylist and by the loaded
	 * and expanded broadcasts, and read by the EXPAND and SAVE jobs.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist_) {
		currentPlaylist = currentPlaylist_;
	}

	/**
	 * These checks read the persisted status rather than the live field, so they work from any
	 * component and report the last status written by any instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader for the current load or save job; cancel() and onDestroy() set its state to
	 * CANCELLED, and the job checks isCancelled() afterwards.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistExpander playlistExpander;	// see .cancel() and .onDestroy()
	/**
	 * Set by cancel() on the main thread and checked by the worker before expanding and after
	 * loading.
	 */
	private volatile boolean cancelled;

	/**
	 * Local broadcasts are delivered only within this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1600055543_9e31d05417_PlaylistManager() {
		super("Audioplayer_1600055543_9e31d05417_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist, so a saved copy is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent (ACTION_LOAD, null, ctx, Audioplayer_1600055543_9e31d05417_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// all others are created lazily, only when needed:
		this.broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs queued intents one at a time on a worker thread, so a cancel must be
		// handled here, on the calling thread, to reach a job that is already running. The intent
		// still goes to super and reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancel();
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets all three cancellation signals. The worker sees the flag only at its own checks; the
	 * loader and expander react through their own state.
	 */
	private void cancel() {
		this.cancelled = true;
		if (this.playlistIo != null) {
			this.playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.playlistExpander != null) {
			this.playlistExpander.cancel();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set status to load
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra, a saved playlist older than one day counts as stale;
			// createLoadIntent passes 0 instead.
			long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Load playlist from file
			Playlist pl = loadPlaylist (filename, max_age_millis);
			// Cancellation from any source wins over a result, so a playlist loaded just before
			// cancel() is dropped and reported as CANCELLED_LOADING.
			if (this.cancelled || (this.playlistIo != null && this.playlistIo.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError (filename, null);
			} else if (pl != null) {
				broadcastPlaylistLoaded(pl, filename);
			} else {
				// Reached for NOT_FOUND, STALE or ERROR_LOADING; the broadcast carries that status
				// so receivers can tell the cases apart.
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String topLevelPlaylistId = null;
			// Expansion works on the playlist in the static field; if none is set, an error is
			// reported with no playlist id.
			Playlist topLevelPlaylist = this.currentPlaylist;
			final Playlist expandedPlaylist;
			if (topLevelPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, topLevelPlaylistId);
				return;
			}
			topLevelPlaylistId = topLevelPlaylist.id;
			// get extras
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a filename other than the empty string. A null filename
			// passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// perform expansion
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, topLevelPlaylist.id);
				expandedPlaylist = null;
				return;
			} else {
				Resources res = getResources();
				if (res == null) {
					expandedPlaylist = null;
				} else {
					// The expander receives the top-level id and title; the remaining top-level
					// metadata is copied onto it before expand() runs.
					this.playlistExpander = new Playlist.PlaylistExpander (topLevelPlaylist.id, topLevelPlaylist.title);
					if (this.playlistExpander != null) {
						// The four resource ids come from the intent extras and default to 0 when
						// absent.
						String[] filenames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expander = this.playlistExpander;
						expander.author = topLevelPlaylist.author;
						expander.category = topLevelPlaylist.category;
						expander.description = topLevelPlaylist.description;
						expander.artwork = topLevelPlaylist.artwork;
						expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).getPlaylist();
					} else {
						expandedPlaylist = null;
					}
				}
			}
			// Checked after expand() returns, because cancel() can cancel the expander while it
			// runs on this thread.
			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, topLevelPlaylistId);
				return;
			}
			// AudioService is told first. The broadcast then also makes the expanded playlist the
			// current one, before the optional save.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, topLevelPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				broadcastPlaylistExpanded(expandedPlaylist);
			}
			// The save reuses the expanded playlist and moves the status from EXPANDED through
			// SAVING to SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current; if none is set, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist (
					Audioplayer_1600055543_9e31d05417_PlaylistManager.this.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// done already in .onStartCommand()
		}
	}

	/**
	 * Requires a playlist and a non-empty filename, and reports ERROR_SAVING otherwise. The loader
	 * is stored in playlistIo with the status SAVING, and onDestroy then leaves it uncancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		try {
			if (playlist == null || filename == null || "".equals (filename)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			setStatus(PlaylistStatus.SAVING);
			this.playlistIo = new Playlist.PlaylistLoader(playlist);
			if (this.playlistIo == null)
				return;
			this.playlistIo.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh; every other path
	 * returns null and leaves the reason in status. Example: with the default max age of
	 * 86,400,000 ms and a file stamped 172,800,000 ms before now, the age exceeds the limit and
	 * the status becomes STALE.
	 */
	private Playlist loadPlaylist (String filename, long max_age_millis) {
		Playlist pl = null;
		try {
			this.playlistIo = new Playlist.PlaylistLoader();
			if (this.playlistIo == null)
				return null;
			// Captured before load() so the age is measured from when loading began.
			final long now = System.currentTimeMillis();
			this.playlistIo.load(this, filename);
			if (this.playlistIo.isCancelled() || this.playlistIo.hasFailed()) {
				// A cancel without a failure leaves the status at LOADING; onHandleIntent then
				// sees the cancelled loader and reports CANCELLED_LOADING.
				if (this.playlistIo.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null; // cancelled or failed
			}
			final long age;
			// A timestamp later than now gives a negative age, which is also treated as stale. A
			// max_age_millis of 0 or less skips the check entirely.
			if (
					max_age_millis > 0 &&
					((age = (now - this.playlistIo.timestamp)) < 0 || age > max_age_millis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				pl = this.playlistIo.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded (pl);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	/**
	 * A running save is left alone. Only a pending or running load is cancelled, along with any
	 * pending or running expansion.
	 */
	@Override
	public void onDestroy() {
		// a save in progress is not cancelled
		boolean saving = this.status == PlaylistStatus.SAVING;
		if (!saving && this.playlistIo != null && (this.playlistIo.isPending() || this.playlistIo.isRunning())) {
			this.playlistIo.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Also replaces the static current playlist before sending, so receivers can fetch it through
	 * getCurrentPlaylist().
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		this.currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		this.currentPlaylist = playlist;
		if (playlist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Takes the status from the field, so callers must call setStatus first to report the right
	 * one. A null argument is simply left out of the intent.
	 */
	private void broadcastError(String filenameOrNull, String topLevelPlaylistIdOrNull) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filenameOrNull != null) {
			intent.putExtra(EXTRA_FILENAME, filenameOrNull);
		}
		if (topLevelPlaylistIdOrNull != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, topLevelPlaylistIdOrNull);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously on the worker thread, so the new status is persisted before
	 * any broadcast that follows.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(ROOT_STATE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every status change goes through here, so the field used in broadcasts matches the value
	 * that readStatus returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(STATE_STATUS, newStatus);
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in int arithmetic before widening to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

	/**
	 * Falls back to UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences (ROOT_STATE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATE_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
}
