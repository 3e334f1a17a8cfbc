/*
 * An IntentService that loads, expands and saves playlists on its worker thread, chosen by each
 * intent's ACTION_ string, and reports every outcome as a local broadcast. Each state change goes
 * through setStatus, which writes the volatile field and private shared preferences, so the static
 * getStatus and is-helpers work from other components without a service instance. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read as their
 * source, so one of them needs a prior LOAD, EXPAND or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, flagging the loader and expander that the worker thread
 * checks.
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

public class Audioplayer_1600055194_7f87389d17_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus; volatile because onDestroy on the main thread reads what
	 * the worker thread writes.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Data
	private volatile Playlist.PlaylistLoader playlistStore; // Object responsible for playlist file I/O
	/**
	 * Replaced on each EXPAND; volatile so onStartCommand and onDestroy on the main thread can
	 * cancel the one the worker is running.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a CANCEL intent sets this and nothing here clears it, so any LOAD or EXPAND handled
	 * later by the same service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned after a successful LOAD or EXPAND and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;		// A Singleton that can be accessed by external activities

	private LocalBroadcastManager broadcaster;

	/**
	 * Shared prefix of the action and broadcast strings; getActionPrefix exposes it to receivers.
	 */
	private static final String BASE = "com.weldania.lguipankterbaruofln.Audioplayer_1600055194_7f87389d17.PlaylistManager.";
	static final String ACTION_LOAD = BASE + "action.LOAD";
	static final String ACTION_SAVE = BASE + "action.SAVE";
	static final String ACTION_CANCEL = BASE + "action.CANCEL";
	static final String ACTION_EXPAND = BASE + "action.EXPAND";
	
	// Broadcast action strings.
	static final String PLAYLIST_EXPANDED = BASE + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_LOADED = BASE + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_SAVED = BASE + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_NOT_LOADED = BASE + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_ERROR = BASE + "broadcast.ERROR";
	
	// Intent extra strings.
	static final String EXTRA_FILENAME = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME";
	/**
	 * Zero or negative turns off the age check in loadPlaylist; when the extra is absent, LOAD
	 * uses DEFAULT_MAX_AGE.
	 */
	static final String EXTRA_MAX_AGE_MS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS";
	/**
	 * Array resource ids read by EXPAND; each defaults to 0 when the extra is absent.
	 */
	static final String EXTRA_FILES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * EXPAND saves only when this is true and the filename is not the empty string; a null
	 * filename still reaches savePlaylist, which then sets ERROR_SAVING.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Preferences
	static final String PREF_KEY = "com.weldania.lguipankterbaruofln.Audioplayer_1600055194_7f87389d17.PlaylistManager";
	/**
	 * Holds the enum constant's name, turned back into a PlaylistStatus with valueOf.
	 */
	static final String PREF_STATUS = "STATUS";
	
	// Defaults (one day in milliseconds)
	static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;
	
	public Audioplayer_1600055194_7f87389d17_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1600055194_7f87389d17_PlaylistManager");
	}

	// Create a LOAD action intent for this service.
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1600055194_7f87389d17_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the age check, so the file loads whatever its timestamp.
		i.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained once per service instance; every broadcast below goes through it and so stays
		// inside the app process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader busy while the status is SAVING is left alone, so only non-save reads and
		// writes are marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
		   (playlistStore.isReading() || playlistStore.isWriting())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() ||
		   playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
	   
		super.onDestroy();
	}
	
	/*
	 * LoadPlaylist - Loads a prebuilt playlist from private storage using the built-in PlaylistLoader class.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null on a stale, missing, failed or cancelled load; only a fresh header yields a
		// playlist.
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the header read, so the age does not include the read time.
				final long now = System.currentTimeMillis();

				playlistStore.readHeader(this, filename);
				// A cancelled or failed header read leaves the result null. A cancel leaves the status
				// as it was; a failure sets ERROR_LOADING.
				if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
					// With maxAge 86,400,000 (one day) and a timestamp 172,800,000 ms old, age
					// exceeds maxAge and the status becomes STALE; a future timestamp gives a
					// negative age and is also STALE.
					final long age = now - playlistStore.timestamp;
					if (maxAge > 0 && ((age < 0) || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						result = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	// Get the shared preferences.
	private static SharedPreferences getPrefs(ContextWrapper context) {
		return context.getSharedPreferences(PREF_KEY, MODE_PRIVATE);
	}
	
	// Get the current status of the PlaylistManager.
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = getPrefs(context);
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	public static String getActionPrefix() {
		return BASE;
	}
	
	/**
	 * Lets another component supply the source playlist for EXPAND and SAVE.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistStore makes this writer the one that CANCEL and onDestroy see.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps the success path from reaching the error status below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Playlist could not be saved.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The broadcast carries ERROR_SAVING because broadcastError reads the status field set
		// just before.
		broadcastError(filename, null);
	}
	
	// Store the current status in shared preferences.
	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcastError, which reads it, reports the new status.
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	// Broadcast that a playlist has been successfully saved.
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(broadcast);
	}

	// Store the status string in shared preferences.
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getPrefs(this);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the calling worker thread, so a getStatus after
				// it returns sees the new value.
				editor.commit();
			}
		}
	}

	/*
	 * Send a 'PlaylistError' local broadcast.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current field, so callers set the status before sending.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// An expansion also counts as loading.
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// An expansion also counts as saving, since EXPAND may save its result.
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD a playlist...
			if (ACTION_LOAD.equals(action)) {
				// Stored before the read, so isLoading is true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes precedence over a loaded playlist, including an expander
					// cancelled earlier in this instance.
					if (cancelled ||
						(playlistStore != null && playlistStore.isCancelled()) ||
						(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before sending so receivers that call getCurrentPlaylist get
							// this playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename is reported as a load error without reading
					// anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a setCurrentPlaylist during expansion does not change the
				// source.
				Playlist source = currentPlaylist;
				if (source != null) {
					final String playlistId = source.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean save = 	!"".equals(filename) &&
											intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A prior CANCEL stops the expansion before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						// Get the track data for the expanded playlist from the resources.
						Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(
									source.id, source.title);
							if (this.playlistExpander != null) {
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expanded playlist keeps the source's metadata; id and title
								// go through the constructor.
								this.playlistExpander.description = source.description;
								this.playlistExpander.author = source.author;
								this.playlistExpander.category = source.category;
								this.playlistExpander.artwork = source.artwork;

								// Expand the playlist.
								playlist = this.playlistExpander.expand(filenames, titles, descriptions,
										trackTypes).getPlaylist();
							}
						}
					}
					// A cancel during expansion wins over any playlist it produced.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Hand the expanded playlist to the audio service.
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the playlist before PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcast);
						}
						// Saving happens after the expanded broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist,
							 intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL any loading or expanding operation.
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while the worker may be busy, which is why these fields
				// are volatile.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels whatever is still
				// pending.
				stopSelf();
			}
		}

		// The super call still queues the intent; onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
