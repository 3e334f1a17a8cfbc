/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches each queued intent to a handler, and
 * cancel intents are intercepted earlier in onStartCommand. Every state change goes through
 * setStatus, which writes the enum name to private SharedPreferences so other components can poll
 * it through getStatus and the isXxx helpers. A successful load or expansion is also stored in the
 * static loadedPlaylist, which a later EXPAND or SAVE intent works on, so EXPAND and SAVE need a
 * load to have succeeded first.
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

public class Audioplayer_1600055995_9c13afda76_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for the action strings; getActionPrefix exposes it so callers can build or
	 * match these actions.
	 */
	private static final String ACTION_PREFIX =
		"com.weldania.lguipankterbaruofln.Audioplayer_1600055995_9c13afda76.PlaylistManager".concat(".");

	private static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
	private static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
	private static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
	private static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");

	private static final String BROADCAST_PREFIX = ACTION_PREFIX.concat("broadcast").concat(".");
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_LOADED");
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_NOT_LOADED");
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX.concat("PLAYLIST_EXPANDED");
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX.concat("PLAYLIST_SAVED");
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX.concat("ERROR");

	private static final String EXTRA_PREFIX = "com.weldania.lguipankterbaruofln.PlaylistManager.".concat("extra").concat(".");
	private static final String EXTRA_STATUS = EXTRA_PREFIX.concat("STATUS");
	private static final String EXTRA_FILENAME = EXTRA_PREFIX.concat("FILENAME");
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat("MAX_AGE_MILLISECS");
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("TRACK_TYPES_RES_ID");
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("PLAYLIST_ID");
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("SAVE_AFTER_EXPANDING");

	/**
	 * Name of the private preferences file; it holds the single STATUS_KEY entry with a
	 * PlaylistStatus name.
	 */
	private static final String STATUS_PREF = "com.weldania.lguipankterbaruofln.Audioplayer_1600055995_9c13afda76.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Static, so it outlives this service instance; broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded write it, and EXPAND and SAVE read it.
	 */
	static void setLoadedPlaylist(Playlist loadedPlayList) {
		Audioplayer_1600055995_9c13afda76_PlaylistManager.loadedPlaylist = loadedPlayList;
	}

	private static Playlist loadedPlaylist;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when the preference is missing; otherwise it parses the stored enum name
	 * written by saveStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
		if ((pref != null) && pref.contains(STATUS_KEY)) {
			return PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return
			((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return
			((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAgeMillis > 0. Intents built here are therefore never reported STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600055995_9c13afda76_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
		
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, because savePlaylist reuses this field for the
		// write. A running expander is always cancelled.
		if ((status != PlaylistStatus.SAVING) && 
			(loader != null) && (loader.isPending() || loader.isRunning()) ) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	public Audioplayer_1600055995_9c13afda76_PlaylistManager() {
		super("Audioplayer_1600055995_9c13afda76_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel acts here, on the main thread, before the intent would be queued. This lets
			// it reach a loader or expander already running in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Each branch sets its in-progress status first, so getStatus reflects the work
				// while it runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				handleLoad(filename, maxAgeMillis);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Expansion works on the playlist from the last successful load or expand; without
				// one it fails at once with ERROR_EXPANDING and no playlist id.
				final Playlist playlistToExpand = getLoadedPlaylist();
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playListId = playlistToExpand.playlistId;

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Only an empty filename turns saving off. A null filename still reads the flag,
				// and savePlaylist then rejects it with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist expandedPlayList = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.playlistId);
					return;
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.context);
						if (expander != null) {
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							// The expander starts from the loaded playlist's existing content, and
							// the four resource arrays are then added to it by populateTrackList.
							expander.tracks = playlistToExpand.tracks;
							expander.versionNames = playlistToExpand.versionNames;
							expander.hashTags = playlistToExpand.hashTags;
							expander.videos = playlistToExpand.videos;
							expandedPlayList = expander.populateTrackList(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}

				// Cancellation during populateTrackList takes priority over a result that was
				// built anyway.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playListId);
				} else {
					if (expandedPlayList != null) {
						// Status is set before notifying AudioService and broadcasting, so
						// listeners that call getStatus see EXPANDED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlayList);
						broadcastPlaylistExpanded(expandedPlayList);

						if (saveAfterExpanding) {
							savePlaylist(expandedPlayList, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playListId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static loaded playlist; if nothing was loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Handle action ACTION_LOAD in the provided background thread with the provided
	 * parameters.
	 */
	private void handleLoad(String filename, long maxAgeMillis) {
		// A null or empty name fails before any loader is created, and the error broadcast carries
		// that filename when it is non-null.
		if ((filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
		// Any of the three cancel signals overrides the loaded result, and the status becomes
		// CANCELLED_LOADING.
		if (cancelled || ((loader != null) && loader.isCancelled()) ||
			((expander != null) && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		} else {
			if (loadedPlaylist != null) {
				broadcastPlaylistLoaded(loadedPlaylist, filename);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		}							
	}
	
	/**
	 * Load the specified playlist (stored in the given filename) and update the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Replaces any previous loader so that onStartCommand and onDestroy cancel the current
		// read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before read, so the time spent reading does not count toward the
				// playlist's age.
				long nowMillis = System.currentTimeMillis();
				loader.read(this, filename);
				// On a cancelled read the status stays LOADING, on a failed one it becomes
				// ERROR_LOADING, and null is returned. handleLoad then reports CANCELLED_LOADING or not
				// loaded.
				boolean exiting = ((loader != null) && loader.isCancelled());
				exiting |= ((loader != null) && loader.hasError());
				if (!exiting) {
					// For example, with maxAgeMillis 86,400,000 (one day) and a timestamp
					// 90,000,000 ms ago, the age exceeds the limit and the result is STALE with
					// null returned. A timestamp in the future (negative age) is also STALE.
					long ageMillis = nowMillis - loader.timestamp;
					exiting = ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)));
					if (!exiting) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader for writing and stores it in the shared field, which
			// onDestroy spares while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		// Reached on invalid arguments or a failed write, because the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the instance field, so callers must call setStatus before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		// Publishes the playlist statically before the broadcast, so receivers can fetch it with
		// getLoadedPlaylist.
		setLoadedPlaylist(playlist);

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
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

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		// Stored even when null, which clears any previously loaded playlist.
		setLoadedPlaylist(expandedPlaylist);
		if (expandedPlaylist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Updates both the in-memory status used in broadcasts and the persisted status read by
	 * getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = this.getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that follows is sent.
				prefEditor.commit();
			}
		}
	}
}
