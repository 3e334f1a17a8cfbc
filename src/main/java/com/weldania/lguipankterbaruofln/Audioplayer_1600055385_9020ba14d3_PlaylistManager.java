/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker thread.
 * Each step's status goes into a field and into private shared preferences, so static helpers such
 * as readStatus, isLoading and isSaving can report it from any context. A load reads a file
 * through a PlaylistLoader, checks its age, makes the result the static current playlist and
 * broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. An expand builds a new playlist from the
 * current one plus four string-array resources and may then save it, while a save writes the
 * current playlist. A cancel intent is caught in onStartCommand, which flags the running loader or
 * expander and stops the service.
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

public class Audioplayer_1600055385_9020ba14d3_PlaylistManager extends IntentService {

	static final String PACKAGE = "com.weldania.lguipankterbaruofln.Audioplayer_1600055385_9020ba14d3.PlaylistManager";
	static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
	static final String STATUS_KEY = "STATUS";
	private static final String SHARED_PREFS_NAME = PACKAGE;
	/**
	 * Static, so it outlives each service instance and is shared with the static accessors. It is
	 * replaced by a successful load or expansion and by setCurrentPlaylist, and it is the input to
	 * both expand and save.
	 */
	private static Playlist currentPlaylist;

	final static class Extras {

		final static String PACKAGE_PREFIX = "com.weldania.lguipankterbaruofln.PlaylistManager.";
		final static String FILENAME = PACKAGE_PREFIX + "extra.FILENAME";
		final static String STATUS = PACKAGE_PREFIX + "extra.STATUS";
		final static String MAX_AGE_MILLISECS = PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
		final static String FILES_RES_ID = PACKAGE_PREFIX + "extra.FILES_RES_ID";
		final static String TITLES_RES_ID = PACKAGE_PREFIX + "extra.TITLES_RES_ID";
		final static String DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		final static String TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
		final static String PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
		final static String SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";

		private Extras() {
		}

	}

	/**
	 * These fields are written on the worker thread or in onStartCommand and onDestroy on the main
	 * thread, and read on the other thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1600055385_9020ba14d3_PlaylistManager() {
		super(Audioplayer_1600055385_9020ba14d3_PlaylistManager.class.getSimpleName());
	}

	/** Creates an intent to load a playlist in the background. */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1600055385_9020ba14d3_PlaylistManager.class);
		i.putExtra(Extras.FILENAME, filename);
		// A maximum age of 0 disables the age check.
		i.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/** Loads a playlist from a file (synchronously). */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// started.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				// If the read is cancelled, no status is set here; if it reports an error, the status
				// is ERROR_LOADING. Either way null is returned.
				if (!loader.isCancelled() && !loader.hasError()) {
					final long age = now - loader.timestamp;
					// Example: with the one-day default of 86,400,000 ms and a file timestamp
					// 90,000,000 ms before now, the age is too large, so the status becomes STALE
					// and null is returned. A timestamp later than now gives a negative age and is
					// also stale unless maxAgeMillisecs is 0 or less.
					if (maxAgeMillisecs <= 0L || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for cancellation
						// and before currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Retrieves the status from shared preferences. */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				// The status is stored as the enum constant's name, and valueOf maps it back.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE + ".";
	}

	/** Sets the given playlist as current. */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Saves the playlist to a file. */
	private void savePlaylist(final Playlist playlist, final String filename) {

		// A null or empty filename or a null playlist fails without writing anything; the error
		// broadcast carries no playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for writing, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/** Sets the status (synchronously). */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// value.
		putStatus(STATUS_KEY, newStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {

		final Intent intent = new Intent();
		intent.setAction(Audioplayer_1600055385_9020ba14d3_PlaylistManager.PACKAGE + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audioplayer_1600055385_9020ba14d3_PlaylistManager.Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {

		final Intent intent = new Intent();
		intent.setAction(Audioplayer_1600055385_9020ba14d3_PlaylistManager.PACKAGE + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is read from the field, so every caller sets the status before
		// broadcasting.
		intent.putExtra(Audioplayer_1600055385_9020ba14d3_PlaylistManager.Extras.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audioplayer_1600055385_9020ba14d3_PlaylistManager.Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audioplayer_1600055385_9020ba14d3_PlaylistManager.Extras.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/** Returns a reference to the current playlist (if any). */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading here and saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is in use for a write is left alone; only a read in progress or pending is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			// IntentService delivers queued intents here one at a time on its worker thread.
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Extras.FILENAME);
				// A missing extra means a one-day limit, while createLoadIntent passes 0 to turn
				// the check off.
				final long maxAgeMilliSecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked only after the load returns, so a cancelled request
					// reports CANCELLED_LOADING even if a playlist was built and AudioService was
					// already told.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							final Intent loadBroadcast = new Intent();
							loadBroadcast.setAction(Audioplayer_1600055385_9020ba14d3_PlaylistManager.PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED");
							loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is what loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							loadBroadcast.putExtra(Extras.STATUS, status.name());
							loadBroadcast.putExtra(Extras.FILENAME, filename);
							broadcastManager.sendBroadcast(loadBroadcast);
						} else {
							if (playlist != null) {
								final Intent loadBroadcast = new Intent();
								loadBroadcast.setAction(Audioplayer_1600055385_9020ba14d3_PlaylistManager.PACKAGE + ".broadcast.PLAYLIST_LOADED");
								loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared current playlist is replaced only by a load that
								// finished and was not cancelled.
								currentPlaylist = playlist;
								loadBroadcast.putExtra(Extras.FILENAME, filename);
								loadBroadcast.putExtra(Extras.PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadBroadcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// A local copy is taken so that a later change to the static field does not affect
				// this expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					// Extract extras for expansion
					final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Extras.FILENAME);
					// Example: with SAVE_AFTER_EXPANDING true and no filename extra, filename is
					// null, the empty-string test passes, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point ends the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						// Fetch resources
						final Resources resources = getResources();
						if (resources != null) {
							// Expand playlist contents
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy other parameters
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.category = basePlaylist.category;
								expander.language = basePlaylist.language;

								// The arrays are passed in the order files, titles, descriptions,
								// track types.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander is checked after build, so a cancel during expansion discards
					// the built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent expandBroadcast = new Intent();
								expandBroadcast.setAction(Audioplayer_1600055385_9020ba14d3_PlaylistManager.PACKAGE + ".broadcast.PLAYLIST_EXPANDED");
								expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes current before the optional save;
								// savePlaylist is given it directly either way.
								currentPlaylist = expandedPlaylist;
								expandBroadcast.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandBroadcast);
							}
							if (saveAfterExpanding) {
								// Save the playlist (optional)
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylist.id);
						}
					}
				} else {
					// Without a current playlist there is nothing to expand; the error broadcast
					// has neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {

			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, before it is queued,
			// so a cancel reaches a job already running on the worker thread. The cancel intent is
			// still passed to super and reaches onHandleIntent, which does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf is called after the loader and expander are flagged, so onDestroy finds
				// them already cancelled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }
}
