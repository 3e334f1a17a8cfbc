/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static status helpers can read progress from any
 * ContextWrapper. A successfully loaded or expanded playlist becomes the process-wide current
 * playlist held in a static field, which later expand and save requests take as their input.
 * Cancellation arrives through onStartCommand on the main thread, which flags the volatile
 * cancelled, loader and expander fields that the worker checks after each step.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

	static final String ACTION_LOAD  = "com.weldania.lguipankterbaruofln.Audioplayer_1600054910_ed96bed768.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.weldania.lguipankterbaruofln.Audioplayer_1600054910_ed96bed768.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.weldania.lguipankterbaruofln.Audioplayer_1600054910_ed96bed768.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.weldania.lguipankterbaruofln.Audioplayer_1600054910_ed96bed768.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILENAME = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.weldania.lguipankterbaruofln.Audioplayer_1600054910_ed96bed768.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weldania.lguipankterbaruofln.Audioplayer_1600054910_ed96bed768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.weldania.lguipankterbaruofln.Audioplayer_1600054910_ed96bed768.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.weldania.lguipankterbaruofln.Audioplayer_1600054910_ed96bed768.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.weldania.lguipankterbaruofln.Audioplayer_1600054910_ed96bed768.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_PLAYLIST_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS";
	private static final String PREFERENCES_NAME = "com.weldania.lguipankterbaruofln.Audioplayer_1600054910_ed96bed768.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Shared by all instances; replaced after a successful load or expansion or through
	 * setCurrentPlaylist, and read as the input of expand and save requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The last status set; broadcastError and the not-loaded broadcast send its name, so it must
	 * be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by an ACTION_CANCEL and never reset here, so it stays set for any later request handled
	 * by this same instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Written by the worker thread and read or cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public PlaylistManager() {
		super("Audioplayer_1600054910_ed96bed768_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service perform action LOAD with the given
	 * parameters. If the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age makes loadPlaylist accept the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null unless the file loads and is young enough. Sets FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, the last also when the loader fails without throwing; when the loader ends
	 * cancelled, the status set by the caller is left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from when the request began rather than
				// from when reading ended.
				long curTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with maxAge 86,400,000 (one day) and a file stamped 172,800,000 ms
					// before now, age exceeds maxAge, the status becomes STALE and null is
					// returned; a timestamp in the future gives a negative age and also counts as
					// stale.
					long age = curTimeMillisecs - loader.timestamp;
					// A negative age cannot be trusted!
					if (maxAge <= 0L || age >= 0L && age <= maxAge) {
						playlist = loader.getPlaylist(this);

						this.setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					// A cancelled loader falls through with no status change, leaving LOADING for
					// onHandleIntent to replace.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is told apart from
				// other read errors.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status stored by setStatus, giving UNKNOWN when none has been stored yet; valueOf
	 * throws IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
			String statusName = preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * @return The name prefix used by the {@link PlaylistManager} class.
	 */
	public static String getPreferencesName() {
		// Adds a trailing dot to the preference file name.
		return PlaylistManager.PREFERENCES_NAME + ".";
	}

	/**
	 * Sets the global current playlist.
	 *
	 * @param playlist The playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String path) {
		// No playlist, or a null or empty path, skips straight to ERROR_SAVING and an error
		// broadcast carrying that path.
		if (playlist != null && path != null && !"".equals(path)) {
			this.setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a cancel arriving in onStartCommand during the save
			// flags this save loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				loader.save(this, path);
				// Success returns early, so the error status below is reached only on bad input or
				// an IOException.
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(path);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(path, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously on the worker thread, so readStatus callers see the new
		// status once setStatus returns.
		this.putStatus(PREFERENCES_KEY_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		this.broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status set just before the call, which tells receivers which step failed or
		// was cancelled.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		// These checks read the stored status, so any component can use them without a reference
		// to the running service.
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone so the save can finish; otherwise an
		// active loader is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING &&
		    this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// A pending or running expander is cancelled as well, so an expansion stops with the
		// service.
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Treats the incoming Intent as a command to perform.
	 *
	 * @param intent The incoming Intent.
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so readStatus and isLoadingOrExpanding report progress
				// while the file is read.
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day only when the extra is absent; createLoadIntent always
				// supplies zero.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playList = loadPlaylist(filename, maxAge);
					// Any of the three cancel sources wins over a loaded playlist: the current
					// playlist stays unchanged and CANCELLED_LOADING is broadcast as an error.
					if (cancelled // Cancelled through ACTION_CANCEL?
					    || this.loader != null && this.loader.isCancelled() // Cancelled via loader?
					    || this.expander != null && this.expander.isCancelled()) { // Cancelled via expander?
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playList != null) {
						if (playList != null) {
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before broadcasting so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playList;
							notificationIntent.putExtra(EXTRA_FILENAME, filename);
							notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);

							this.broadcastManager.sendBroadcast(notificationIntent);
						}
					} else {
						// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing loaded.
						Intent notificationIntent = new Intent();
						notificationIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

						notificationIntent.putExtra(EXTRA_STATUS, this.status.name());
						notificationIntent.putExtra(EXTRA_FILENAME, filename);

						this.broadcastManager.sendBroadcast(notificationIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the current playlist, so a load must have succeeded earlier;
				// with none, ERROR_EXPANDING is broadcast without an id.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist != null) {
					final String playlistId = playlist.id;

					// Each extra is the resource ID of a string array handed to the expander.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename keeps the flag, and
					// savePlaylist then ends in ERROR_SAVING.
					final boolean save = "".equals(filename) ? false :
					                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Only the flag from onStartCommand is checked before work starts; a cancel
					// during expansion shows up on the expander below.
					if (this.cancelled) { // Cancelled through ACTION_CANCEL?
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							String[] files = this.expander != null ? resources.getStringArray(filesResId) : null;

							if (files != null) {
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypesAsStrings = resources.getStringArray(trackTypesResId);

								this.expander.description = playlist.description;
								this.expander.annotation = playlist.annotation;
								this.expander.creator = playlist.creator;
								this.expander.location = playlist.location;

								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypesAsStrings).toPlaylist();
							}
						}
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if expand returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told before currentPlaylist changes and before the
							// broadcast goes out.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent notificationIntent = new Intent();
								notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = expandedPlaylist;

								notificationIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								this.broadcastManager.sendBroadcast(notificationIntent);
							}

							// Saving runs after the expanded broadcast, so listeners see EXPANDED
							// first and then SAVED or an error.
							if (save) {
								this.savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// Reached when resources, the files array or the expansion result is
							// null.
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Allows an outside party to cancel this service.
	 *
	 * @param intent  The incoming intent.
	 * @param flags   Startup flags.
	 * @param startId A unique integer indicating the request to start the service.
	 * @return The return value indicates what semantics the system should use for the service's
	 * current started state.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as each start request arrives, unlike onHandleIntent, so a
			// cancel reaches the task already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued for onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
