/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, keeping one static
 * current playlist that other code reads. Each step sets a status that is held in a field and also
 * written to private shared preferences, so the static helpers can query progress from any
 * context. A LOAD stores the loaded playlist in the static field and broadcasts its id. A later
 * EXPAND reads that field, builds a new playlist from resource arrays and replaces it, and SAVE
 * writes the field to a file. Results and failures go out as local broadcasts, and a CANCEL intent
 * is handled in onStartCommand, which flags the running loader and expander.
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
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are volatile so onStartCommand and onDestroy, on the main thread, see
	 * the objects the worker thread created and can flag them as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set when a CANCEL intent arrives; once it is true, any LOAD or EXPAND handled by this
	 * instance ends with a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives a single intent; broadcasts carry only its id, and receivers
	 * fetch the object through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast path can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;

	public AudioplayerPlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audioplayer_1600053715_9856758d5a_PlaylistManager");
	}

	//---------------------------------------------------------------------------
	// Builds an intent that loads the given playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip its age check, whereas an intent without this
		// extra gets a one day limit.
		Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.LOAD", null, context, AudioplayerPlaylistManager.class);
		intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	//---------------------------------------------------------------------------
	// Performs the requested action on the worker thread of this service
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing.
		if (intent == null)
			return;

		final String action = intent.getAction();
		// Each action is matched as the shared prefix plus a suffix; an action that matches none
		// of them does nothing.
		if ((AudioplayerPlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
			// Load the specified playlist file
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the caller sets no max age; zero or less turns the age
			// check off in loadPlaylist.
			long maxAgeForCachedPlaylist = intent.getLongExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			Playlist playlist = null;
			// A null or empty filename ends the request with ERROR_LOADING; for null, the error
			// broadcast carries no filename extra.
			if (filename != null && !"".equals(filename))
				playlist = loadPlaylist(filename, maxAgeForCachedPlaylist);
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Checked after the blocking load returns, so a CANCEL that arrives mid-load still
			// ends here with CANCELLED_LOADING, and any playlist that was built is not stored.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);	// Broadcast to any receiver that registered for it
				return;
			}

			// Only a successful load replaces the static current playlist.
			if (playlist != null) {
				if (playlist != null) {

					final Intent broadcastMsg = new Intent();								// This is an implicit intent
					broadcastMsg.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
					AudioplayerPlaylistManager.currentPlaylist = playlist;										// Store this Playlist reference in static field
					broadcastMsg.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
					broadcastMsg.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastMsg);			// Broadcast message - no intent/service name listed in the intent
				}
			} else {
				// The STATUS extra carries whatever loadPlaylist set, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing was loaded.
				final Intent broadcastMsg = new Intent();								// This is an implicit intent
				broadcastMsg.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastMsg.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", status.name());
				broadcastMsg.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastMsg);			// Broadcast message - no intent/service name listed in the intent
			}
		} else if ((AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
			// Expand the current playlist into a list of audio files
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// EXPAND works on the playlist that a previous LOAD or setCurrentPlaylist stored; if
			// there is none, it ends with ERROR_EXPANDING and an error broadcast with no extras
			// besides STATUS.
			Playlist originalPlaylist = AudioplayerPlaylistManager.currentPlaylist;

			if (originalPlaylist != null) {
				String playlistId = originalPlaylist.id;

				// Callers must supply all four array resource ids; a missing extra leaves 0, which
				// is not a valid id for getStringArray.
				int filesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypeResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
				// Saving is asked for only when SAVE_AFTER_EXPANDING is true and the filename is
				// not empty; a null filename passes this test, and savePlaylist then rejects it
				// with ERROR_SAVING.
				boolean saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				// A cancellation seen before expansion starts leaves the static current playlist
				// untouched.
				if (cancelled) {
					playlist = null;

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					playlist = originalPlaylist;

					if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypeResId);

								// The source playlist's location, creator, comment and image carry
								// over to the expansion, while the four arrays, passed as files,
								// titles, descriptions and track types, supply the tracks.
								expander.location = playlist.location;
								expander.creator = playlist.creator;
								expander.comment = playlist.comment;
								expander.image = playlist.image;
								final Playlist.PlaylistExpansion expanded = expander.expand(files, titles, descriptions, trackTypes);

								// The local reference now points at the expanded playlist; the
								// static field keeps the original until the success branch below.
								playlist = expanded.getPlaylist();
							} else
								playlist = null;
						} else
							playlist = null;
					}
				}

				// A cancelled expander takes priority over a built playlist, so a CANCEL during
				// expansion never publishes the result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, and the static field is updated before the
					// broadcast is sent, so receivers calling getCurrentPlaylist see the expanded
					// playlist.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {						// This is just here for error trapping.
						// Send intent to activity to play the current playlist
						final Intent broadcastMsg = new Intent();		// Implicit intent when omiting Activity name
						broadcastMsg.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
						AudioplayerPlaylistManager.currentPlaylist = playlist;											// Store this Playlist reference in static field
						broadcastMsg.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);	// Just convey Playlist ID through extra - receiver can get the playlist from the static field
						broadcastManager.sendBroadcast(broadcastMsg);		// Broadcast - no activity or service name listed in intent - this will pass to any receiver registered for it
					}

					// Saving runs after the broadcast on this same worker thread, so the next
					// queued intent waits until the file is written.
					if (saveAfterExpansion)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if ((AudioplayerPlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
			// Save the current playlist to the specified playlist file
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is currently stored; if there is none, or no filename,
			// savePlaylist reports ERROR_SAVING.
			String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
			savePlaylist(AudioplayerPlaylistManager.currentPlaylist, filename);
		} else if ((AudioplayerPlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}

	//---------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Kept in the field, where onStartCommand can flag it; onDestroy leaves it alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);		// This is a BLOCKING call.
			// The status becomes SAVED before the PLAYLIST_SAVED broadcast, so a receiver that
			// calls getStatus sees the final state.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			// Any write failure is reported as ERROR_SAVING with the filename.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	//---------------------------------------------------------------------------
	private void broadcastPlaylistSaved(String filename) {
		// Send intent to indicate that saving was successful
		Intent broadcastMsg = new Intent();
		broadcastMsg.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastMsg.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastMsg);
	}

	//---------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeForCachedPlaylist) {
		Playlist playlist = null;

		// Kept in the field so that a CANCEL or onDestroy can flag it during the blocking load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		long now;

		try {
			// The time is sampled before loading, so the age is measured from the start of the
			// request.
			now = System.currentTimeMillis();
			loader.load(this, filename);   // This is a BLOCKING LOAD.
			if (loader.isCancelled())
				playlist = null;
			else if (loader.hasError()) {
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				// Age is the time since the file was last modified, in milliseconds. Example: with
				// the one day limit of 86,400,000, a file changed 2 hours ago gives 7,200,000 and
				// is FRESH, while one changed 25 hours ago gives 90,000,000 and is STALE.
				long age = now - loader.lastModified;

				// A lastModified later than now gives a negative age, which counts as STALE unless
				// the limit is zero or less.
				if (maxAgeForCachedPlaylist <= 0 || (age >= 0 && age <= maxAgeForCachedPlaylist)) {
					// Build the playlist from the loaded file
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Only fresh playlists reach AudioService; a stale one is discarded and null
					// is returned.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// NOT_FOUND lets receivers tell a missing file from a read failure, which becomes
			// ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	//---------------------------------------------------------------------------
	@Override
	//	Do initial setup here, called before onHandleIntent()
	public void onCreate() {
		super.onCreate();

		// Fetched once here because every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//---------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// Cancel any ongoing loading or expanding - at least by flagging for early termination

		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Only an expander that is still expanding or waiting is cancelled.
		if (expander != null && (expander.isExpanding() || expander.isWaiting()))
			expander.cancel();

		super.onDestroy();
	}

	//---------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so it can flag work that
		// onHandleIntent is doing at that moment rather than waiting behind it.
		if (intent != null && (AudioplayerPlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

			// After the flags are set, stopping the service leads to onDestroy, which flags the
			// loader and expander again if they are still active.
			stopSelf();
		}

		// Every intent, CANCEL included, is still passed on to the superclass.
		return super.onStartCommand(intent, flags, startId);
	}

	//---------------------------------------------------------------------------
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//---------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist playlist) {
		AudioplayerPlaylistManager.currentPlaylist = playlist;
	}

	//---------------------------------------------------------------------------
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the status persisted by setStatus, so it works from any context in the app even
		// when the service is not running; if the key is absent the result is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs = context.getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600053715_9856758d5a.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs == null)
			return status;

		if (sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	//---------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// True for LOADING or EXPANDING.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	//---------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// True for SAVING or EXPANDING.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	//---------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	//---------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status) {
		// The field serves this instance's broadcasts, while the stored preference serves the
		// static helpers.
		this.status = status;
		saveStatus("STATUS", status);
	}

	//---------------------------------------------------------------------------
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences sharedPrefs = getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600053715_9856758d5a.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs == null)
			return;

		final SharedPreferences.Editor editor = sharedPrefs.edit();
		if (editor == null)
			return;

		editor.putString(key, value.name());
		// commit writes synchronously on the calling thread, so the stored status is current
		// before any broadcast that follows.
		editor.commit();
	}

	//---------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId) {
		// Send intent to report the current error status
		final Intent broadcastMsg = new Intent();
		broadcastMsg.setAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcastMsg.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra carries the status set just before the call, which lets receivers tell
		// failures and cancellations of loading, expanding and saving apart.
		broadcastMsg.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", status.name());
		// The filename and playlist id extras are added only when they are not null.
		if (filename != null)
			broadcastMsg.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastMsg.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastMsg);
	}

	//---------------------------------------------------------------------------
	public static String getActionPrefix() {
		// Every action and broadcast name is built from this prefix, so senders and receivers must
		// use it for their names to match.
		return "com.weldania.lguipankterbaruofln.Audioplayer_1600053715_9856758d5a.PlaylistManager.";
	}
}
