/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast and as a PlaylistStatus kept in
 * private shared preferences. setStatus is the single path for status changes: it updates the
 * volatile field that the error and not-loaded broadcasts read, and commits the same name to
 * preferences, where the static readStatus and isLoading, isSaving and isExpanding helpers read
 * it. The static currentPlaylist is shared state that LOAD and EXPAND replace before broadcasting
 * and that SAVE and EXPAND read. A CANCEL intent is caught in onStartCommand before queueing, so
 * it can flag the job already running.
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

public class Audioplayer_1600055438_c13dcf1b1a_PlaylistManager extends IntentService  {

	/**
	 * saveStatus and readStatus both open this preference file, so the two stay in step only while
	 * they use this same name.
	 */
	private static final String SHARED_PREFS_NAME = "com.weldania.lguipankterbaruofln.Audioplayer_1600055438_c13dcf1b1a.PlaylistManager";

	private static final String STATUS_KEY = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
	 * broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by cancel() on the main thread and read by the worker; nothing clears it, so once
	 * set it stays set for this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives a single service instance and other classes can reach it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Held in a field so cancel() and onDestroy can reach the running expansion from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Held in a field so cancel() and onDestroy can reach the running load or save from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	public Audioplayer_1600055438_c13dcf1b1a_PlaylistManager() {
		super("Audioplayer_1600055438_c13dcf1b1a_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.weldania.lguipankterbaruofln.Audioplayer_1600055438_c13dcf1b1a.PlaylistManager.action.LOAD", null, context,
				Audioplayer_1600055438_c13dcf1b1a_PlaylistManager.class);
		intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, so the file is read
		// whatever its timestamp.
		intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or the loader was cancelled or
	 * failed. If the loader fails without throwing, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			
			// Read before open, so time spent opening the file does not count toward the age.
			long now = System.currentTimeMillis();
			loader.open(Audioplayer_1600055438_c13dcf1b1a_PlaylistManager.this, filename);
			if (!(loader.isCancelled() || loader.isFailed())) {

				long age = now - loader.timestamp;
				// Example: with maxAgeMillis 60000 and a timestamp 90000 ms before now, age 90000
				// exceeds the limit, giving STALE and a null result; a negative age, from a
				// timestamp after now, is STALE too.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					// Load from file if reporting staleness wasn't
					// requested or if the playlist is fresh enough
					playlist = loader.readPlaylist(Audioplayer_1600055438_c13dcf1b1a_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
						
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been saved yet; a stored string must be a PlaylistStatus
	 * constant name, since valueOf throws IllegalArgumentException for any other.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.weldania.lguipankterbaruofln.Audioplayer_1600055438_c13dcf1b1a.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void savePlaylist(Playlist playlistToBeSaved, String filename) {

		// A null playlist, null filename or empty filename is reported as ERROR_SAVING; a null
		// filename is then left out of the error broadcast.
		if (playlistToBeSaved == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// SAVING is set before the write, so isSaving callers see it and onDestroy leaves the
			// loader uncancelled during the write.
			setStatus(PlaylistStatus.SAVING);
			try {
				loader = new Playlist.PlaylistLoader(playlistToBeSaved);
				if (loader == null) {
					return;
				}
				loader.writePlaylist(Audioplayer_1600055438_c13dcf1b1a_PlaylistManager.this, filename);
				// SAVED is reached only when writePlaylist returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING also counts as saving here.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * broadcastError and the not-loaded broadcast read this field, so each setStatus has to come
	 * before the broadcast that reports it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String savedPlaylistFilename) {
		Intent intent = new Intent();
		intent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055438_c13dcf1b1a.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", savedPlaylistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so none can run before onCreate.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only while it is running or pending and no save is under
		// way.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {


		// A null intent carries no action and is ignored.
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055438_c13dcf1b1a.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is persisted before the filename is checked, so even a rejected request
			// passes through it.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
			// always sets 0.
			final long maxAgeMillis = intent.getLongExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist load = loadPlaylist(filename,
							maxAgeMillis);

			// Cancellation takes priority over any result: even a loaded playlist yields
			// CANCELLED_LOADING and no PLAYLIST_LOADED broadcast.
			if (cancelled
					|| ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (load != null) {
				if (load != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent
							.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055438_c13dcf1b1a.PlaylistManager.broadcast.PLAYLIST_LOADED");
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = load;
					playlistLoadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME",
							filename);
					playlistLoadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", load.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			} else {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent
						.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055438_c13dcf1b1a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING,
				// the last also when the loader failed quietly.
				playlistNotLoadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS",
						status.name());
				playlistNotLoadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			}
			
		} else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055438_c13dcf1b1a.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist newPlaylist = null;
			
			Playlist playlist = currentPlaylist;
			if (playlist != null) {
				
				String playlistId = playlist.id;
				// Each of these four ids has to name a string array resource; an absent extra
				// gives 0.
				int filesResourceId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourcesId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String savedplaylistFilename = intent
				.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
				// Example: with a missing filename the string is null, which is not equal to "",
				// so a true flag still triggers the save and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(savedplaylistFilename)
						&& intent.getBooleanExtra(
								"com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				newPlaylist = null;

				// A cancellation that arrived before expansion starts ends the job with
				// CANCELLED_EXPANDING and the playlist id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;

				} else if (playlist != null) {

					Resources resources = getResources();
					if (resources != null) {

						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {

							String[] files = resources
									.getStringArray(filesResourceId);
							String[] titles = resources
									.getStringArray(titlesResourceId);
							String[] descriptions = resources
									.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResourcesId);
							// Directory, category, description and language are copied from the
							// current playlist, so the built playlist keeps them.
							expander.directory = playlist.directory;
							expander.category = playlist.category;
							expander.description = playlist.description;
							expander.language  = playlist.language;
							newPlaylist = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}

					}
				}				
				
				// A cancel that hit during addTracks or build is checked before newPlaylist is
				// used.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (newPlaylist != null) {
					// The order is EXPANDED status, the AudioService callback, then replacing
					// currentPlaylist and broadcasting, then the optional save, which moves the
					// status on to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent
								.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055438_c13dcf1b1a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						playlistExpandedIntent
								.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, savedplaylistFilename);
					}
				} else {
					// newPlaylist stays null when getResources returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// Without a current playlist there is nothing to expand, so the error carries no
				// filename or id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055438_c13dcf1b1a.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME"));
		} else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055438_c13dcf1b1a.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before it is queued, so CANCEL acts at
		// once instead of waiting behind a running job; the CANCEL intent still reaches
		// onHandleIntent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055438_c13dcf1b1a.PlaylistManager.action.CANCEL".equals(action)) {
				cancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before setStatus returns
				// and readStatus elsewhere sees it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055438_c13dcf1b1a.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, while filename and id are added only when
		// non-null.
		intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void cancel() {
		// The flag, the loader state and the expander are all marked before stopSelf, so the
		// worker sees the cancel whichever check it reaches next.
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
