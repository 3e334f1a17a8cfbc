/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome to receivers in the same app through LocalBroadcastManager.
 * onHandleIntent dispatches on the intent action: load goes through loadPlaylist, expand builds a
 * new list from string-array resources and may chain into savePlaylist, and save writes the shared
 * currentPlaylist. Every status change goes through setStatus, which keeps it both in a field and
 * in SharedPreferences under PREFS, so the static readStatus helpers can query it without an
 * instance. ACTION_CANCEL is caught in onStartCommand on the main thread, where it sets volatile
 * state that the worker checks, while the static currentPlaylist carries the result of one job
 * into the next.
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

public class Audioplayer_1600055944_b597dbf0d2_PlaylistManager extends IntentService {


	private static final String PKG = "com.weldania.lguipankterbaruofln.Audioplayer_1600055944_b597dbf0d2";

	/**
	 * PREFS is both the SharedPreferences file name used by setStatus and readStatus and the
	 * prefix of every action and broadcast name below; getPrefix returns it with a trailing dot.
	 */
	public static final String PREFS = PKG + ".PlaylistManager";

	public static final String ACTION_LOAD   = PREFS + ".action.LOAD";
	public static final String ACTION_EXPAND = PREFS + ".action.EXPAND";
	public static final String ACTION_SAVE   = PREFS + ".action.SAVE";
	public static final String ACTION_CANCEL = PREFS + ".action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED	    = PREFS + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= PREFS + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	    = PREFS + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED	        = PREFS + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR	                = PREFS + ".broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in int arithmetic before widening
	 * to long; it applies only when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Shared by all instances: successful load and expand replace it, expand uses it as its base
	 * and save writes it; it stays null until a load succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread mark these cancelled while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by ACTION_CANCEL in onStartCommand and checked by load and expand on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; broadcastError and the NOT_LOADED broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcaster;

	public Audioplayer_1600055944_b597dbf0d2_PlaylistManager() { super("Audioplayer_1600055944_b597dbf0d2_PlaylistManager"); }

	/**
	 * Passes a max age of 0, so loadPlaylist accepts the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent loadIntent       = new Intent(ACTION_LOAD, null,  ctx, Audioplayer_1600055944_b597dbf0d2_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	public static String getPrefix() {
		return PREFS + '.';
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1600055944_b597dbf0d2_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Keeps the new loader in the field so a cancel can reach it mid-read. A list comes back only
	 * when the load was neither cancelled nor failed and the age check passes; that path sets
	 * FRESH and hands the list to AudioService before returning it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			long timeStarted = System.currentTimeMillis();

			try {

				Playlist playlist;

				loader.load(this, fileName);

				if (!loader.isCancelled() &&
					!loader.hasFailed()) {

					// Check to see if the data is recent enough,
					// Let 0 = always OK.

					long timeSpentReading = timeStarted - loader.timestamp;

					// Example with the default 86,400,000 ms: a loader.timestamp 2 hours before
					// timeStarted gives 7,200,000 and passes; one two days old gives 172,800,000
					// and yields STALE; a timestamp after timeStarted gives a negative value and
					// yields STALE unless maxAge is 0 or less.
					if ((maxAgeInMilliSecs <= 0) ||
						((timeSpentReading >= 0) &&
						(timeSpentReading <= maxAgeInMilliSecs))) {

						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.playlistLoaded(playlist);

					}
					else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
				else playlist = null;
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				// A cancelled load returns null without touching the status, which stays as the
				// caller set it; a failed one returns null with ERROR_LOADING.
				return playlist;
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Success sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty name, or
	 * an IOException ends in ERROR_SAVING plus an error broadcast that carries fileName when it is
	 * not null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		boolean savedOK = false;

		if ((playlist != null) &&
			(fileName != null) &&
			!"".equals(fileName)) {
			// SAVING is stored before the loader is created, so onDestroy sees it and leaves this
			// loader uncancelled.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {

				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					savedOK = true;
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else return;
		}

		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	// Statisch, dus vendaar niet afhankelijk van een
	// bestaande instantie

	static PlaylistStatus readStatus(ContextWrapper ctx) {

		// UNKNOWN is returned when no STATUS key exists yet; valueOf needs the stored text to be a
		// PlaylistStatus constant name, which setStatus writes through name().
		PlaylistStatus retValue = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null) {

			if (settings.contains("STATUS")) {
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				retValue = PlaylistStatus.valueOf(statusName);
			}

		}

		return retValue;
	}

	/**
	 * These helpers read only the persisted status, so they reflect the last setStatus from any
	 * instance, including one already destroyed.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper relies on this being set before onHandleIntent runs.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While status is SAVING the loader is not marked cancelled here, so a save in progress
		// keeps its state; otherwise a running load or save and a pending or running expansion are
		// cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null)) {
			if (loader.isLoading() ||
				loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() ||
				expander.isExpanding()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs this on its single worker thread, so a queued load, expand or save
		// waits until the previous intent finishes.
		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted before reading, so isLoadingOrExpanding reports true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((fileName != null) &&
					!"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Any cancel signal wins over a returned list: the instance flag, the loader's
					// own state, or an expander left from an earlier expand in this instance.
					if (cancelled ||
						((loader != null) &&
						 loader.isCancelled()) ||
						((expander != null) &&
						 expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {

						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before the broadcast, so a receiver can
							// call getCurrentPlaylist and get the list it is told about.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
						else {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers learn the reason here: STALE, NOT_FOUND or ERROR_LOADING, the
							// last also when the loader reported failure.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					// A null or empty file name gives ERROR_LOADING and an error broadcast without
					// touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The local copy keeps the whole expansion on one base list even if
				// currentPlaylist is replaced meanwhile.
				final Playlist baseListForExpansion = currentPlaylist;

				String playlistId = null;
				Playlist expandedList = null;

				if (baseListForExpansion != null) {

					playlistId = baseListForExpansion.id;

					// A missing extra gives id 0, and all four ids go to getStringArray, so
					// callers must supply all four array resources.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING after the list is already broadcast as expanded.
					boolean saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops the job before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseListForExpansion.id);
						return;
					}
					else if (baseListForExpansion != null) {

						final Resources resources = getResources();
						if (resources != null) {

							expander = new Playlist.PlaylistExpander(baseListForExpansion.id, baseListForExpansion.name);

							if (expander != null) {

								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.source = baseListForExpansion.source;
								expander.format  = baseListForExpansion.format;
								expander.category     = baseListForExpansion.category;
								expander.options = baseListForExpansion.options;

								expandedList = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();

							}
						}
					}

					// A cancel during expansion takes priority over a list that expand produced.
					if ((expander != null) &&
						expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedList != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the new list first, then currentPlaylist is replaced
						// and receivers are told.
						AudioService.playlistExpanded(expandedList);

						if (expandedList != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedList;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
							localBroadcaster.sendBroadcast(broadcastIntent);
						}

						// When chained, the status moves from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedList, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Expanding needs a base list, so with no current playlist the job fails at
					// once.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever list is current; with none, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Komt via opstarten van de manager
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			// Handled here because onHandleIntent would only see the cancel after the running job
			// ends; the flags stop that job, and stopSelf ends the service.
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

		// The superclass queues every intent, including a cancel, which then reaches
		// onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Callers set the status before broadcastError because that broadcast reads the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null) {

			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String saveFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, saveFileName);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read from the field at send time, not passed in.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

}
