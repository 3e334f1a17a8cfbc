/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through PlaylistLoader,
 * checks its age and keeps the result in the static loadedPlaylist. Expand and save requests then
 * work on that shared playlist, so one must have been loaded or set first. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, which the static
 * helpers read from other components. A cancel intent is caught in onStartCommand on the main
 * thread and sets flags that the worker thread checks between steps.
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

import com.weldania.lguipankterbaruofln.Playlist.PlaylistExpander;
import com.weldania.lguipankterbaruofln.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600055837_03b2346c8a_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.weldania.lguipankterbaruofln.Audioplayer_1600055837_03b2346c8a.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS";

	/**
	 * Used when a load intent carries no max age: a file stamped more than one day before the load
	 * is reported STALE.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Status is stored under KEY_STATUS in this private preferences file so the static getStatus
	 * helpers can read it without a service instance.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.weldania.lguipankterbaruofln.Audioplayer_1600055837_03b2346c8a.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Set on the main thread by a cancel intent and read by the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the persisted status; onDestroy reads it so a save is not cancelled, and every error
	 * or not-loaded broadcast copies its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the latest load or save for cancel handling and onDestroy; save()
	 * replaces it with a loader wrapping the playlist to write.
	 */
	private volatile PlaylistLoader loader;

	/**
	 * Created for each expand request and kept so that a cancel or onDestroy can stop it.
	 */
	private volatile PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared across requests and threads: set after a successful load or expand or through
	 * setLoadedPlaylist, and read by expand and save requests.
	 */
	private static Playlist loadedPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Passes a max age of 0, which load() treats as no age limit, so any file that loads without
	 * failing is reported FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1600055837_03b2346c8a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; otherwise the last value persisted by
	 * setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences
					.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These predicates only read the persisted status, so they report the last state written, even
	 * after the service has been destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Supplies the playlist that a later expand or save request works on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	public Audioplayer_1600055837_03b2346c8a_PlaylistManager() {
		super("Audioplayer_1600055837_03b2346c8a_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy with an
	 * earlier request; the cancel intent is still passed on and queued, where onHandleIntent does
	 * nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = PlaylistLoader.State.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Make sure we cancel the loader in case it's still running (unless
		// we're saving, in which case we do NOT want to cancel saving!).
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.State.CANCELLED;
		}

		// Make sure we cancel the expander in case it's still running.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService calls this on its one worker thread, one intent at a time, so requests never
	 * overlap each other.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even when a playlist came back.
					Playlist playlist = load(filename, maxAgeMillisecs);

					// If cancelled, send a local broadcast informing
					// observers.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// A null or empty filename skips loading altogether and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Without a loaded playlist the request ends with ERROR_EXPANDING and an error
				// broadcast carrying neither filename nor playlist id.
				final Playlist loadedPlaylist =
					Audioplayer_1600055837_03b2346c8a_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					Playlist playlist = null;

					final String playlistId = loadedPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					// The save flag is read unless the filename is empty; a null filename still
					// reads it, and save() then reports ERROR_SAVING.
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Checkpoint for this thread.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {

							// Expand the loaded playlist.
							expander = new PlaylistExpander(
									loadedPlaylist.id,
									loadedPlaylist.name);
							if (expander != null) {
								// The expander starts from the loaded playlist's own files,
								// titles, descriptions and track types and expands them with the
								// arrays read from these resources; build() yields the resulting
								// Playlist.
								final String[] srcFiles = resources
										.getStringArray(filesResId);
								final String[] srcTitles = resources
										.getStringArray(titlesResId);
								final String[] srcDescriptions = resources
										.getStringArray(descriptionsResId);
								final String[] srcTrackTypes = resources
										.getStringArray(trackTypesResId);

								// Set the source data items for the
								// builder from the loaded playlist.
								expander.files = 
									loadedPlaylist.files;
								expander.descriptions =
									loadedPlaylist.descriptions;
								expander.titles =
									loadedPlaylist.titles;
								expander.trackTypes =
									loadedPlaylist.trackTypes;
								playlist = 
										expander
											.expand(srcFiles, srcTitles,
												srcDescriptions,
													srcTrackTypes)
											.build();
							}
						}
					}

					// Checkpoint for this thread.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// On success the expanded playlist becomes the loaded one inside
						// broadcastPlaylistExpanded, and only after that is it saved under the
						// request's filename.
						setStatus(PlaylistStatus.EXPANDED);
						broadcastPlaylistExpanded(loadedPlaylist, playlist);

						if (saveAfterExpanding) {
							save(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently loaded; save() reports ERROR_SAVING when
				// none is loaded or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = 
					Audioplayer_1600055837_03b2346c8a_PlaylistManager.getLoadedPlaylist();
				save(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns null when loading is cancelled, fails, finds a stale file, or throws. Only a cancel
	 * leaves the status unchanged; a failure sets ERROR_LOADING.
	 */
	private Playlist load(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file is not counted
				// in its age. With the one-day default, a file stamped two hours earlier has age
				// 7,200,000 ms, within 86,400,000, and is FRESH; one stamped 25 hours earlier, or
				// with a timestamp later than now, is STALE.
				long nowMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAgeMillisecs = nowMillisecs
							- loader.timestampMillis;

					if (maxAgeMillisecs <= 0
							|| (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
						playlist = loader
								.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

            // AudioService receives the playlist here, before onHandleIntent broadcasts it to
            // other observers.
            AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * Any failure, whether a null playlist, a null or empty filename or an IOException while
	 * writing, ends in ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void save(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	/**
	 * Updates the in-memory field first, then commits the same name to shared preferences
	 * synchronously, so static readers see it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Stored before sending so receivers that call getLoadedPlaylist get the playlist named by
		// EXTRA_PLAYLIST_ID.
		loadedPlaylist = playlist;
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status left by load(), e.g. STALE or NOT_FOUND, or ERROR_LOADING when the
		// loader failed, with or without an exception.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist fromPlaylist,
			Playlist toPlaylist) {
		// AudioService receives the expanded playlist before the static field is replaced.
		AudioService.onPlaylistExpanded(toPlaylist);

		// A null result only reaches AudioService; no broadcast is sent and loadedPlaylist keeps
		// its previous value.
		if (toPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
            loadedPlaylist = toPlaylist;
			
			intent
					.putExtra(EXTRA_PLAYLIST_ID, toPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS holds the status at send time, which tells receivers which step failed or was
	 * cancelled; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
