/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks the work by intent
 * action. Load reads a file through Playlist.PlaylistLoader, expand builds a larger playlist from
 * string-array resources through Playlist.PlaylistExpander, and save writes the current playlist
 * through a loader. Every status change goes through setStatus, which keeps the value in a
 * volatile field and in shared preferences, where the static helpers read it. The result lives in
 * a static currentPlaylist, and cancel intents are acted on in onStartCommand, on the main thread.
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

public class Audioplayer_1600054179_d4f9c0451e_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent compares actions with equals, so callers must send these exact strings.
	 */
	private static final String ACTION_LOAD =
		"com.weldania.lguipankterbaruofln.Audioplayer_1600054179_d4f9c0451e.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.weldania.lguipankterbaruofln.Audioplayer_1600054179_d4f9c0451e.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.weldania.lguipankterbaruofln.Audioplayer_1600054179_d4f9c0451e.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.weldania.lguipankterbaruofln.Audioplayer_1600054179_d4f9c0451e.PlaylistManager.action.CANCEL";
	/**
	 * Every broadcast built from these actions also carries Intent.CATEGORY_DEFAULT.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		"com.weldania.lguipankterbaruofln.Audioplayer_1600054179_d4f9c0451e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR =
		"com.weldania.lguipankterbaruofln.Audioplayer_1600054179_d4f9c0451e.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		"com.weldania.lguipankterbaruofln.Audioplayer_1600054179_d4f9c0451e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		"com.weldania.lguipankterbaruofln.Audioplayer_1600054179_d4f9c0451e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		"com.weldania.lguipankterbaruofln.Audioplayer_1600054179_d4f9c0451e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Extra keys use a shorter prefix than the actions, so they do not start with
	 * getPackagePrefix().
	 */
	private static final String EXTRA_FILENAME =
		"com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
		"com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/* The preference key under which the status is stored. */
	private static final String STATUS = "STATUS";
	/* Default maximum age of a loaded playlist (one day). */
	private static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/* The status of the playlist manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /* The broadcast manager. */
  private LocalBroadcastManager broadcastManager;
  /* The playlist loader. */
  private volatile Playlist.PlaylistLoader loader;
  /* The playlist expander. */
  private volatile Playlist.PlaylistExpander expander;
  /* Set when the current task has been cancelled. */
  private volatile boolean cancelled;
  /* The current playlist. */
  private static Playlist currentPlaylist;
  
  public Audioplayer_1600054179_d4f9c0451e_PlaylistManager() {
  	// The name passed to the superclass becomes the name of the IntentService worker thread.
  	super("Audioplayer_1600054179_d4f9c0451e_PlaylistManager");
  }

  static Intent createLoadIntent(final Context context, final String filename) {
  	final Intent intent = 
  		new Intent(ACTION_LOAD, null, context,
  			       Audioplayer_1600054179_d4f9c0451e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, while an intent without
		// this extra falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
  }

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only a
	 * successful load sets FRESH; a failure sets ERROR_LOADING, and on cancel the status stays as
	 * the caller set it.
	 */
	private Playlist loadPlaylist(final String filename,
			                          final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {	        
        // The time is taken before open, so the measured age also includes however long open
        // takes.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
        	long age = now - loader.timestamp;
        	// A file is stale when its timestamp is in the future or older than the limit. With
        	// the one-day limit of 86,400,000 ms and a file stamped two days earlier, age is
        	// 172,800,000, so the status becomes STALE and null is returned without loading.
        	if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
        		setStatus(PlaylistStatus.STALE);
      		} else {
      			playlist = loader.load(this);
      			setStatus(PlaylistStatus.FRESH);
      			// AudioService hears of the playlist here, before onHandleIntent stores it in
      			// currentPlaylist and broadcasts it.
      			AudioService.onPlaylistLoaded(playlist);
      		}
        } else if (loader.isFailed()) {
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
			} catch (final FileNotFoundException fnfeEx) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final java.io.IOException ioeEx) {
				ioeEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Reads the value saveStatus persisted, so any component with a context can query the
		// status without a service instance. A missing key gives UNKNOWN, and the stored string is
		// always an enum name written by saveStatus, which valueOf turns back into the constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
			context.getSharedPreferences(
					"com.weldania.lguipankterbaruofln.Audioplayer_1600054179_d4f9c0451e.PlaylistManager",
					Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(
					preferences.getString(STATUS,
							                  PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
  
  public static String getPackagePrefix() {
  	// The prefix is shared by the action and broadcast strings and includes the trailing dot.
  	return "com.weldania.lguipankterbaruofln.Audioplayer_1600054179_d4f9c0451e.PlaylistManager.";
  }
	
	static void setCurrentPlaylist(final Playlist playlist) {
		// The field is static, so it outlives each service instance and is what the expand and
		// save actions operate on.
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist,
			                      final String filename) {
		// Check the arguments.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);            
		
		// Create the loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (final java.io.IOException ioeEx) {
			ioeEx.printStackTrace();
		}
		// Reaching this line means save threw, so the failure status is set before the error
		// broadcast reads it.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus status) {
		// The field must be set first because broadcastError reads it, and the preference write
		// lets the static helpers see the same value.
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}	
	
  private void saveStatus(final String key,
  		                    final PlaylistStatus value) {
  	final SharedPreferences preferences = 
  		getSharedPreferences(
  				"com.weldania.lguipankterbaruofln.Audioplayer_1600054179_d4f9c0451e.PlaylistManager",
  				Context.MODE_PRIVATE);
  	if (preferences != null) {
  		final SharedPreferences.Editor editor = preferences.edit();
  		if (editor != null) {
  			editor.putString(key, value.name());
  			// commit writes synchronously, so a getStatus call right after setStatus sees the new
  			// value; the preference file name must match the one getStatus opens.
  			editor.commit();
  		}
  	}
  }
  
	private void broadcastError(final String filename,
			                        final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the field's current value, so callers set the failure status before
		// calling this; filename and playlist id are added only when not null.
		intent.putExtra(EXTRA_STATUS, status.name());
  	if (filename != null) {
	    intent.putExtra(EXTRA_FILENAME, filename);
  	}
  	if (playlistId != null) {
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  	}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
	  // These checks read the persisted status, so it keeps saying LOADING or EXPANDING until a
	  // later setStatus replaces it, even after the service is gone.
	  final PlaylistStatus status = getStatus(context);
	  return status == PlaylistStatus.LOADING ||
	         status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
	  final PlaylistStatus status = getStatus(context);
	  return status == PlaylistStatus.SAVING ||
	         status == PlaylistStatus.EXPANDING;
	}
	
  @Override
  public void onCreate() {
  	super.onCreate();
  	// Every broadcast method needs this manager, and IntentService calls onCreate before any
  	// intent reaches onHandleIntent.
  	broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
  	// While saving, a pending or running loader is left as it is; an active expander is cancelled
  	// whatever the status.
  	if (status != PlaylistStatus.SAVING) {
  		if (loader != null) {
  			if (loader.isPending() || loader.isRunning()) {
  				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  			}
  		}
  	}
  	if (expander != null) {
  		if (expander.isPending() || expander.isRunning()) {
  			expander.cancel();
  		}
  	}
  	super.onDestroy();
  }

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
      	// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
      	setStatus(PlaylistStatus.LOADING);
      	final String filename = intent.getStringExtra(EXTRA_FILENAME);
      	final long maxAgeMilliSeconds = 
      		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
      								        MAX_AGE_MILLISECS);
      	if (filename == null || "".equals(filename)) {
      		setStatus(PlaylistStatus.ERROR_LOADING);
        	broadcastError(filename, null);
      		return;
      	}
      	Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
      	// Cancellation is checked before the result, so a playlist loaded just before a cancel is
      	// dropped and reported as CANCELLED_LOADING.
      	if (cancelled || (loader != null && loader.isCancelled()) ||
      			              (expander != null && expander.isCancelled())) {
      		setStatus(PlaylistStatus.CANCELLED_LOADING);
        	broadcastError(filename, null);
      		return;
      	}
      	if (playlist != null) {
        	if (playlist != null) {
        		final Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		// currentPlaylist is set before the broadcast, so receivers calling
        		// getCurrentPlaylist already get the new playlist.
        		currentPlaylist = playlist;
        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        		broadcastManager.sendBroadcast(broadcastIntent);
        	}
      	} else {
      		final Intent broadcastIntent = new Intent();
      		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
      		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      		// The status here is STALE, NOT_FOUND or ERROR_LOADING, the last also when the loader
      		// failed without an exception.
      		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      		broadcastManager.sendBroadcast(broadcastIntent);
      		return;
      	}
      } else if (ACTION_EXPAND.equals(action)) {
      	// EXPANDING is persisted before the null check, so a missing current playlist moves the
      	// status from EXPANDING to ERROR_EXPANDING.
      	setStatus(PlaylistStatus.EXPANDING);
      	final Playlist playlist = currentPlaylist;
      	if (playlist == null) {
      		setStatus(PlaylistStatus.ERROR_EXPANDING);
        	broadcastError(null, null);
      		return;
      	}
      	Playlist expandedPlaylist = null;
      	final String playlistId = playlist.id;
      	// All four resource ids are required: a missing extra defaults to 0, which is never a
      	// valid resource id, and getStringArray then throws Resources.NotFoundException.
      	final int filesResId = 
      		intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      	final int titlesResId = 
      		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      	final int descriptionsResId = 
       		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      	final int trackTypesResId = 
      		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      	final String filename = intent.getStringExtra(EXTRA_FILENAME);
      	// An empty filename disables saving but a null one does not; with the flag true and no
      	// filename, savePlaylist still runs and ends in ERROR_SAVING.
      	final boolean saveAfterExpanding = 
      		!"".equals(filename) &&
      		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      	
      	if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
      		final Resources resources = getResources();
      		if (resources != null) {
        		expander = 
        			new Playlist.PlaylistExpander(playlist.id,
                                            playlist.name);
        		if (expander != null) {
            	final String[] files = 
            		resources.getStringArray(filesResId);
            	final String[] titles = 
            		resources.getStringArray(titlesResId);
            	final String[] descriptions = 
            		resources.getStringArray(descriptionsResId);
            	final String[] trackTypes = 
            		resources.getStringArray(trackTypesResId);
            	expander.author = playlist.author;
            	expander.genre = playlist.genre;
            	expander.description = playlist.description;
            	expander.artwork = playlist.artwork;
            	expandedPlaylist = 
            		expander.addTracks(files, titles, descriptions, trackTypes).build();
        		}
      		}
      	}
      	// A cancel that arrives during addTracks or build marks the expander, and that takes
      	// precedence over a built playlist.
      	if (expander != null && expander.isCancelled()) {
      		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        	return;
      	}
      	if (expandedPlaylist != null) {
      		// EXPANDED is set before the optional save, which then moves the status through SAVING
      		// to SAVED or ERROR_SAVING.
      		setStatus(PlaylistStatus.EXPANDED);
      		AudioService.onPlaylistExpanded(expandedPlaylist);
      		if (expandedPlaylist != null) {
        		final Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		currentPlaylist = expandedPlaylist;
        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        		broadcastManager.sendBroadcast(broadcastIntent);
      		}
      		if (saveAfterExpanding) {
      			savePlaylist(expandedPlaylist, filename);
      		}
      	} else {
      		setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
      	}
      } else if (ACTION_SAVE.equals(action)) {
      	setStatus(PlaylistStatus.SAVING);
      	final Playlist playlist = currentPlaylist;
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
      	// savePlaylist sets SAVING again after its argument check; a null current playlist or a
      	// missing filename ends in ERROR_SAVING with an error broadcast.
      	savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
      	// Cancelling is handled in onStartCommand.
      }
		}
	}

	@Override
	public int onStartCommand(final Intent intent, 
			                      final int flags, 
			                      final int startId) {
		// This runs on the main thread before the intent is queued, while onHandleIntent may still
		// be busy on the worker thread, so a cancel has to act here. The volatile fields make the
		// flag and the loader state visible to that thread, and the queued cancel intent does
		// nothing when it is handled.
		if (intent != null) {
			final String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}
}
