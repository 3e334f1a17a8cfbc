/*
 * Runs playlist jobs one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file. Each outcome goes out as a local broadcast, and a status is written both to a volatile
 * field and to a private preferences file, so the static helpers can read it without a running
 * instance. A successful load or expansion stores its result in the static currentPlaylist, which
 * later expand and save intents depend on; without a load or setCurrentPlaylist they end in an
 * error status. A cancel is handled in onStartCommand on the main thread, and the worker checks
 * the shared volatile flags after each step.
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

public class Audioplayer_1600054126_9cd9a33876_PlaylistManager extends IntentService
{
	private static final String EXTRA_PREFIX =
			"com.weldania.lguipankterbaruofln.PlaylistManager.extra";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	
	/**
	 * getActionPrefix returns this with a trailing dot, which is the common start of all four
	 * action strings below.
	 */
	private static final String ACTION_PREFIX =
			"com.weldania.lguipankterbaruofln.Audioplayer_1600054126_9cd9a33876.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	private static final String BROADCAST_PREFIX =
			"com.weldania.lguipankterbaruofln.Audioplayer_1600054126_9cd9a33876.PlaylistManager.broadcast";
	/**
	 * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR =
			BROADCAST_PREFIX + ".ERROR";
	/**
	 * The status is kept under a single key in this private file so it outlives the service
	 * instance, which an IntentService destroys when its queue is empty.
	 */
	private static final String PREFS_NAME =
			"com.weldania.lguipankterbaruofln.Audioplayer_1600054126_9cd9a33876.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it survives between service instances; load and expand write it, while expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel intent sets this and nothing here clears it, so once set it stays true for the
	 * rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1600054126_9cd9a33876_PlaylistManager()
	{
		super(Audioplayer_1600054126_9cd9a33876_PlaylistManager.class.getSimpleName());
	}
	
	// Generic intent constructor
	static Intent createLoadIntent(Context context, String filename)
	{
		// The intent names this class as its component, so only this service receives it; a load
		// intent without the max-age extra would get one day instead.
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1600054126_9cd9a33876_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
	 * or fails. A failure is an ERROR_LOADING; on a cancel no status is set here, so LOADING from
	 * onHandleIntent stays.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the file's age is measured against the
				// moment the read began.
				long now = System.currentTimeMillis();

				loader.read(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					
					// A maxAgeMillisecs of 0 skips the check. With one day (86,400,000 ms) and a
					// timestamp 90,000,000 ms old, the age is too large and the result is STALE. A
					// timestamp in the future gives a negative age, which is also STALE.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.playlistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					// A read that was cancelled but did not fail sets no error here and returns
					// null.
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (errorStatus != null)
			{
				setStatus(errorStatus);
			}
		}
		
		return playlist;
	}
	
	/**
	 * The result is UNKNOWN when no status has been stored. A stored string that names no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(
					prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * Supplies the playlist that later expand or save intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. A successful write returns early, while an IOException falls through to the same
	 * error path.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel arriving during the write targets this
			// writer; onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.write(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so a
	 * readStatus right after this call sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPref(PREFS_STATUS_KEY, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences playlistManagerPrefs =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (playlistManagerPrefs != null)
		{
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the current status field, so callers set the status before calling. The
	 * filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored preference rather than an instance field, so any
	 * ContextWrapper can ask while no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onHandleIntent sends all its broadcasts through this, and IntentService calls onCreate
		// before it delivers any intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while the status is SAVING, so a write in progress is not
		// marked cancelled; the expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// A set cancel flag, a cancelled loader or a cancelled expander turns the
					// result into CANCELLED_LOADING even if a playlist was read. The expander can
					// be left over from an earlier expand intent in this instance.
					if (!cancelled &&
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent intentDone = new Intent();
								intentDone.setAction(ACTION_PLAYLIST_LOADED);
								intentDone.addCategory(Intent.CATEGORY_DEFAULT);
								// On a load, currentPlaylist is replaced only here, after a
								// successful read.
								currentPlaylist = playlist;
								intentDone.putExtra(EXTRA_FILENAME, filename);
								intentDone.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intentDone);
							}
						}
						else
						{
							Intent intentDone = new Intent();
							intentDone.setAction(ACTION_PLAYLIST_NOT_LOADED);
							intentDone.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							intentDone.putExtra(EXTRA_STATUS, status.name());
							intentDone.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intentDone);
						}
						
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The local copy keeps this expansion on one playlist even if the static field
				// changes meanwhile.
				Playlist incomplete = currentPlaylist;
				
				if (incomplete != null)
				{
					String incompleteId = incomplete.id;
					// A missing extra gives id 0, and getStringArray rejects that id with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0);
					Playlist playlist = null;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still tries
					// to save, and savePlaylist turns that into ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel seen before the resources are read stops here; the error broadcast
					// carries the playlist ID but no filename.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send cancelled ID with error action
						broadcastError(null, incomplete.id);
						return;
					}
					else if (incomplete != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(incomplete.id, incomplete.name);
							
							if (expander != null)
							{
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander is created with only the id and name, so the other
								// metadata is copied across here to keep it in the expanded
								// playlist.
								expander.description = incomplete.description;
								expander.created = incomplete.created;
								expander.author = incomplete.author;
								expander.modified = incomplete.modified;
								
								playlist = expander.addTracks(
											filenames,
											titles,
										descriptions,
										trackTypes)
									.getPlaylist();
							}
						}
					}
					
					// A cancelled expander wins over a non-null result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompleteId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The status goes EXPANDED, then SAVING and SAVED or ERROR_SAVING if a
						// save follows, and AudioService hears of the playlist before the
						// broadcast.
						AudioService.playlistExpanded(playlist);

						if (playlist != null)
						{
							Intent intentDone = new Intent();
							intentDone.setAction(ACTION_PLAYLIST_EXPANDED);
							intentDone.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intentDone.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentDone);
						}
						
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, incompleteId);
					}
				}
				else
				{
					// There is no current playlist, so the error broadcast carries neither an ID
					// nor a filename.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename extra ends in ERROR_SAVING.
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier intent. stopSelf then leads to onDestroy, which
		// also cancels running work. The cancel intent is still passed to super, but
		// onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
