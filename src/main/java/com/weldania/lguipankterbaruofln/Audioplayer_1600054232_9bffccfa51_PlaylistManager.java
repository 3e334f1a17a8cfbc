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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on a worker thread. CANCEL
 * is acted on in onStartCommand, which runs on the main thread, so it can reach a job already in
 * progress.
 */
public class Audioplayer_1600054232_9bffccfa51_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because the main thread (onStartCommand, onDestroy) reads and
	 * changes them while onHandleIntent runs.
	 */
	private volatile PlaylistStatus		status			= PlaylistStatus.UNKNOWN;
	private volatile boolean			cancelled;
	
	private volatile Playlist.PlaylistLoader		storage;
	private volatile Playlist.PlaylistBuilder	builder;
	
	private LocalBroadcastManager broadcastManager;
	
	private final static String EXTRA_PREFIX = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.";
	
	public final static String FILENAME_EXTRA				= EXTRA_PREFIX + "FILENAME";
	public final static String PLAYLIST_ID_EXTRA			= EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String STATUS_EXTRA					= EXTRA_PREFIX + "STATUS";
	public final static String MAX_AGE_MILLISECS_EXTRA		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String FILES_RES_ID_EXTRA			= EXTRA_PREFIX + "FILES_RES_ID";
	public final static String TITLES_RES_ID_EXTRA			= EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String DESCRIPTIONS_RES_ID_EXTRA	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String TRACK_TYPES_RES_ID_EXTRA		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String SAVE_AFTER_EXPANDING_EXTRA	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private final static String ACTION_PREFIX = "com.weldania.lguipankterbaruofln.Audioplayer_1600054232_9bffccfa51.PlaylistManager.";
	
	public final static String LOAD_ACTION		= ACTION_PREFIX + "action.LOAD";
	public final static String EXPAND_ACTION	= ACTION_PREFIX + "action.EXPAND";
	public final static String SAVE_ACTION		= ACTION_PREFIX + "action.SAVE";
	public final static String CANCEL_ACTION	= ACTION_PREFIX + "action.CANCEL";
	
	public final static String PLAYLIST_LOADED			= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_EXPANDED 		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String PLAYLIST_SAVED 			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String ERROR					= ACTION_PREFIX + "broadcast.ERROR";
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	public Audioplayer_1600054232_9bffccfa51_PlaylistManager()
	{
		super(Audioplayer_1600054232_9bffccfa51_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Returns an Intent which can be used to request this service to load a playlist.
	 * 
	 * @param context		the context to use to construct the intent
	 * @param filename		the name of the file from which to load the playlist
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1600054232_9bffccfa51_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// Zero means the playlist is loaded however old it is. Without this extra, onHandleIntent
		// uses a one-day limit.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}
	
	/**
	 * Load the playlist from it's persistent form if not too old.
	 * 
	 * @param filename				the name of the file from which to load the playlist
	 * @param maxAgeMillisec		only load the playlist if the persistent form is younger than
	 * 								specified (in milliseconds), or zero, if the playlist should
	 * 								always be loaded, no matter how old the persistent form is
	 * @return						the loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec)
	{
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		
		if (storage != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				storage.open(this, filename);
				
				// If the loader was cancelled, no status is set here, so the status stays LOADING and
				// null is returned. A failure without throwing sets ERROR_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					// Age is negative when the stored timestamp is later than now; such a file
					// counts as stale whenever a limit is set.
					long age = now - storage.timestamp;
					
					// With maxAgeMillisec 86400000 and a file 90000000 ms old, the status becomes
					// STALE and null is returned.
					if (!(maxAgeMillisec > 0) || age >= 0 && age <= maxAgeMillisec)
					{
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (storage.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * @return the status of this playlist manager
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in saveStatus, or the status is never found.
		SharedPreferences preferences = context.getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600054232_9bffccfa51.PlaylistManager",
																Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, so renaming a constant breaks statuses already saved.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
		}
		
		return status;
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist to persistent storage.
	 * 
	 * @param playlist		the playlist to save
	 * @param filename		the name of the file to which the playlist should be saved
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename is reported as a save error; nothing is written.
		if (null == playlist || null == filename || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		storage = new Playlist.PlaylistLoader(playlist);
		
		if (storage != null)
		{
			try
			{
				storage.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Save a new status to the preferences store.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is persisted so the static isLoading, isSaving and isExpanding checks can see
		// it without this instance.
		saveStatus("STATUS", status);
	}
	
	/**
	 * Broadcast a message indicating that a playlist has been saved.
	 * 
	 * @param filename		the file name to which the playlist has been saved
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Save a new status to the preferences store under the given key.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preference = getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600054232_9bffccfa51.PlaylistManager", MODE_PRIVATE);
		
		if (preference != null)
		{
			SharedPreferences.Editor editor = preference.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status can be read as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an ERROR message indicating that there was a problem with playlist management.
	 * 
	 * @param filename		the file name involved in the management which caused the problem (if any)
	 * @param playlistId	the ID of the playlist being managed (if any)
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever setStatus stored last, so set the status before broadcasting.
		intent.putExtra(STATUS_EXTRA, status.name());
		
		if (filename != null)
		{
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * @return true if a playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return true if a playlist is currently being loaded
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return true if a playlist is currently being saved
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the loader is not marked cancelled on destroy.
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null && (storage.isReading() || storage.isWriting()))
			{
				storage.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		if (builder != null && (builder.isStarted() || builder.isRunning()))
		{
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (LOAD_ACTION.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(FILENAME_EXTRA);
			// Defaults to one day (24 × 60 × 60 × 1000 ms) when the extra is absent.
			final long maxAgeMillisec = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
			
			if (null == filename || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Attempt to load the playlist.
			Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
			
			// Cancellation is checked first, so a cancelled load sends ERROR with
			// CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
			if (cancelled || ((storage != null) && storage.isCancelled()) || (builder != null) && builder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist == null)
			{
				Intent result = new Intent();
				result.setAction(PLAYLIST_NOT_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				result.putExtra(STATUS_EXTRA, status.name());
				result.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(result);
			}
			else if (playlist != null)
			{
				Intent result = new Intent();
				result.setAction(PLAYLIST_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced only when loading succeeds.
				currentPlaylist = playlist;
				result.putExtra(FILENAME_EXTRA, filename);
				result.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
				broadcastManager.sendBroadcast(result);
			}
		}
		else if (EXPAND_ACTION.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist result = null;
			String filename = null, id = null;
			
			Playlist playlist = currentPlaylist;
			
			if (playlist != null)
			{
				id = playlist.id;
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// All four IDs must be supplied. 0 is not a valid resource ID, and getStringArray
			// throws Resources.NotFoundException for it.
			int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			
			filename = intent.getStringExtra(FILENAME_EXTRA);
			
			// A missing filename gives null here, which still passes the empty check; savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterBuild = !"".equals(filename) &&
									 intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
			
			// Build playlist from resources
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				Resources resources = getResources();
				
				if (resources != null)
				{
					builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					
					if (builder != null)
					{
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes = resources.getStringArray(trackTypesResID);
						
						// The expanded playlist keeps the id, title, metadata, settings,
						// attributes and options of the current playlist.
						builder.metadata = playlist.metadata;
						builder.settings = playlist.settings;
						builder.attributes = playlist.attributes;
						builder.options = playlist.options;
						result = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			if ((builder != null) && builder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			}
			else if (result != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(result);
				
				if (result != null)
				{
					Intent expanded = new Intent();
					expanded.setAction(PLAYLIST_EXPANDED);
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist see the expanded one.
					currentPlaylist = result;
					expanded.putExtra(PLAYLIST_ID_EXTRA, result.id);
					broadcastManager.sendBroadcast(expanded);
				}
				
				if (saveAfterBuild)
				{
					// Saving runs after PLAYLIST_EXPANDED is sent, so the status goes EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					savePlaylist(result, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}
		else if (SAVE_ACTION.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Saves the current playlist; if there is none, savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			savePlaylist(playlist, filename);
		}
		else if (CANCEL_ACTION.equals(action))
		{
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (CANCEL_ACTION.equals(action))
			{
				// The flag is never cleared, so any job this instance handles afterwards is
				// treated as cancelled.
				cancelled = true;
				
				if (storage != null)
				{
					storage.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (builder != null)
				{
					builder.cancel();
				}
				
				// Stopping the service brings onDestroy, which also cancels a running loader or
				// builder.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
