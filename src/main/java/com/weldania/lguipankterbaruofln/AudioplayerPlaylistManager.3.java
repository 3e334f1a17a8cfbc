/*
 * Runs playlist loading, expanding and saving one request at a time on a background worker. Each
 * step's PlaylistStatus is published both to shared preferences and as local broadcasts.
 * onHandleIntent dispatches by action: a load reads a file through Playlist.PlaylistLoader and
 * stores the result in the static currentPlaylist. An expand rebuilds that playlist from four
 * string-array resources with Playlist.PlaylistExpander, and a save writes it back to a file.
 * Cancel requests are acted on in onStartCommand by marking the running loader and expander, which
 * the worker checks after its step.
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

public class AudioplayerPlaylistManager extends IntentService {
	/**
	 * Preferences file holding the STATUS key, so the status outlives this service instance and
	 * readStatus can read it from any ContextWrapper.
	 */
	private static final String PREFS_NAME = "com.weldania.lguipankterbaruofln.Audioplayer_1600055604_885709829f.PlaylistManager";
	private static final String ACTION_PREFIX = "com.weldania.lguipankterbaruofln.Audioplayer_1600055604_885709829f.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Every broadcast action starts with ACTION_PREFIX, so getActionPrefix lets receivers build
	 * filters that match them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS = "STATUS";

	@Override public void onCreate() {
		super.onCreate();
		// Get a broadcast manager to enable sending events
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the maximum age is one day (86,400,000 ms); a value of 0 turns
				// the staleness check off.
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS
				);
				// A missing or empty filename ends as ERROR_LOADING; setStatus must run before
				// broadcastError because the broadcast reads the status field.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading, so a cancel that arrives mid-load
					// still discards any result.
					if (cancelled
						|| playlistLoader != null && playlistLoader.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared currentPlaylist that later
							// EXPAND and SAVE requests work on.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result that was not cancelled carries the status loadPlaylist
						// left, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
						// why.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist expandedPlaylist = null;
				// Reads the static playlist set by an earlier load or setCurrentPlaylist once, so
				// this request stays on one playlist.
				final Playlist currentPlaylist = AudioplayerPlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = currentPlaylist.id;
					// Each resource id defaults to 0 when absent, and Resources.getStringArray
					// throws for an id that does not exist, so callers must supply all four.
					final int urlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test and is then rejected by savePlaylist as ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id and name, and below its
							// author, artwork, description and genre, so the rebuilt playlist
							// keeps its identity while its tracks come from the four arrays.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								final String[] urls = resources.getStringArray(urlsResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.artwork = currentPlaylist.artwork;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.genre = currentPlaylist.genre;
								expandedPlaylist = playlistExpander.addTracks(urls, titles, descriptions, trackTypes)
								.build();
							}
						}
					}
					// A cancel from onStartCommand during addTracks or build wins over any
					// playlist that was produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the static playlist is replaced and before
						// receivers hear of it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							AudioplayerPlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after EXPANDED is broadcast, so receivers get the
						// expanded playlist first and a SAVED or error broadcast afterwards.
						if (save) savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; a null playlist or filename ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running on the worker thread instead of waiting behind it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// loadPlaylist and the LOAD branch read this state back through isCancelled once load
			// returns.
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			
			// cancelled stays true for the rest of this service instance, so any load or expand it
			// still handles is reported as cancelled.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override public void onDestroy() {
		// A loader that is saving is left alone, since savePlaylist reuses the playlistLoader
		// field; other running or pending loads and expansions are marked cancelled when the
		// service goes away.
		if (status != PlaylistStatus.SAVING
			&& playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Returns the status last stored by setStatus, or UNKNOWN if none was stored; valueOf throws
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	private void saveStatus(String name, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		final SharedPreferences.Editor editor;
		if (prefs != null && (editor = prefs.edit()) != null) {
			editor.putString(name, status.name());
			// commit writes synchronously, so a readStatus right after setStatus returns sees the
			// new value.
			editor.commit();
		}
	}
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Each case
	 * except cancel leaves its own status; a failure leaves ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the age.
				final long currentDateTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long ageMillis = currentDateTime - playlistLoader.timestamp;
					// Example: with the one-day default, a file stamped 25 hours ago is 90,000,000
					// ms old, above 86,400,000, so it is STALE. A future timestamp gives a
					// negative age and is also STALE, and a limit of 0 or below skips the check.
					if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
						loadedPlaylist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist only on a FRESH load.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader built around the playlist replaces the playlistLoader field, which
			// onDestroy spares while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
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
	 * Callers set the status first; the receiver gets it plus whichever of filename and playlist
	 * id is non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Keeps the in-memory copy read by broadcasts and the stored copy read by readStatus in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * The name handed to IntentService names its worker thread.
	 */
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1600055604_885709829f_PlaylistManager");
	}
	/**
	 * currentPlaylist is static, so it outlives each service instance and is shared with callers
	 * of these accessors.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Builds an explicit load request whose max age of 0 makes loadPlaylist accept the file
	 * whatever its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(
			ACTION_LOAD, null, context, AudioplayerPlaylistManager.class
		);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	/**
	 * Set after a successful load or expand and read by EXPAND and SAVE; null until one of them or
	 * setCurrentPlaylist runs.
	 */
	private static Playlist currentPlaylist;
}
