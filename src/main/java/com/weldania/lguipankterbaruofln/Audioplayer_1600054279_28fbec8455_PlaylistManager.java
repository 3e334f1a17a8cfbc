/*
 * Runs playlist load, expand and save requests on a background worker and reports each outcome
 * through in-process local broadcasts. Callers build intents from the action constants and extras,
 * and onHandleIntent sends them to loadPlaylist, the expander or savePlaylist. Every status change
 * goes through setStatus. It keeps an in-memory copy for broadcasts and also stores the status in
 * private shared preferences, so the static helpers can read it without the service instance. The
 * static currentPlaylist is the shared hand-off: load and expand set it before broadcasting,
 * expand reads its input from it, and save writes it. Cancel requests are caught in onStartCommand
 * on the main thread, which is why loader, expander and the cancelled flag are volatile.
 */
package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.weldania.lguipankterbaruofln.Playlist.PlaylistExpander;
import com.weldania.lguipankterbaruofln.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1600054279_28fbec8455_PlaylistManager extends IntentService {
	/**
	 * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy
	 * mark it cancelled from the main thread while the worker thread is using it.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Created for each expand request and kept afterwards, so a later load also checks whether
	 * this expander was cancelled.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * The last status passed to setStatus. Error and not-loaded broadcasts copy its name, so it
	 * must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel request and never cleared in this class, so it makes every later load
	 * or expand handled by this instance report a cancel.
	 */
	private volatile boolean cancelled;

	/**
	 * Sends all results through LocalBroadcastManager, so only receivers in this app's process get
	 * them. It is assigned in onCreate, before any intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared across threads and service instances: load and expand store their result here before
	 * broadcasting, expand reads its input from here, and save writes whatever it holds.
	 */
	private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX =
        "com.weldania.lguipankterbaruofln.Audioplayer_1600054279_28fbec8455.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
	
	private static final String EXTRA_PREFIX =
		"com.weldania.lguipankterbaruofln.PlaylistManager."; 
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISEC = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * The status is stored in this preferences file under PREF_STATUS as the enum's name, which
	 * readStatus turns back into the enum with valueOf.
	 */
	private static final String PREFS_NAME = "com.weldania.lguipankterbaruofln.Audioplayer_1600054279_28fbec8455.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * 86,400,000 ms, used as the max age only when a load intent has no max-age extra.
	 */
	private static final long MILLISECS_IN_DAY = 1000 * 60 * 60 * 24;

	public Audioplayer_1600054279_28fbec8455_PlaylistManager() {
        super("Audioplayer_1600054279_28fbec8455_PlaylistManager");
    }
	
    /*-------------------------------------------------------------------------------------------*/
    /* Playlist loading																			 */
    /*-------------------------------------------------------------------------------------------*/
    
    static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
    	// read.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600054279_28fbec8455_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
    	return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, failed or cancelled. A failure sets
     * ERROR_LOADING; on a cancel no status is set here, so the caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
    	Playlist result = null;
    	loader = new PlaylistLoader();
    	
        if (loader != null) {
            try {
            	// Taken before opening, so the time spent opening is not counted in the file's
            	// age.
            	long now = System.currentTimeMillis();
				loader.open(this, filename);
if (!loader.isCancelled()){
	if (!loader.hasFailed()){
    							
				// Example: with a one-day limit of 86,400,000 ms and a file stamped 25 hours ago,
				// the age is 90,000,000 ms, so the status becomes STALE and null is returned. A
				// timestamp in the future gives a negative age and is also treated as stale.
				long ageInMillis = now - loader.timestamp;
				
				// we've got a file. Check the age
				if ((maxAgeMilliSeconds > 0) &&
					((ageInMillis < 0) || 
					(ageInMillis > maxAgeMilliSeconds))) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// read the playlist from the file
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService gets the playlist here, before onHandleIntent checks for a
					// cancel and broadcasts.
					AudioService.onPlaylistLoaded(result);
				}
	} else {
		setStatus(PlaylistStatus.ERROR_LOADING);
	}
}	
            } catch (FileNotFoundException e) {
            	// The null result then leads to a not-loaded broadcast whose status extra reads
            	// NOT_FOUND.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	return result;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN is returned when no status has ever been written.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
    }
    
    /*-------------------------------------------------------------------------------------------*/
    /* Playlist saving																			 */
    /*-------------------------------------------------------------------------------------------*/    
    
	private void savePlaylist(Playlist playlist, String filename){
		// Any of these inputs ends in ERROR_SAVING and an error broadcast, without touching the
		// loader.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from an earlier load, so a cancel that arrives during the write
			// marks this saving loader.
			loader = new PlaylistLoader(playlist);
			
	        if (loader != null) {
	            try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
	            } 
	            catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
	            }
			} 
		}
	}
	
    /**
     * Writes both copies: the field feeds broadcasts from this instance, and the preference feeds
     * the static helpers called from elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	writePref(PREF_STATUS, status);
    }
    
	private void broadcastSaved(String filename) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcast);
	}
	
	private void writePref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after this call sees the new
				// value.
				editor.commit();
			}
		}
	}	
	
	/**
	 * The status extra lets receivers of the single error broadcast tell which step failed or was
	 * cancelled. Filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlidstId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlidstId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlidstId);
		}
		
		broadcastManager.sendBroadcast(broadcast);		
	}
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * These helpers read only the stored status, so they work without a running service and report
     * whatever status was written last.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return (playlistStatus == PlaylistStatus.EXPANDING);
    }    
    
	@Override
    public void onCreate() {
    	super.onCreate();
    	// Must run before onHandleIntent, since every broadcast method uses this manager.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
// While saving, the loader is left alone so the write is not marked cancelled. The expander is
// cancelled whatever the status.
if (status != PlaylistStatus.SAVING){
        // cancel any running loader/expander
        if (loader != null) {
            if (loader.isRunning() || loader.isPending()) {
            	loader.state = PlaylistLoader.State.CANCELLED;
            }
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
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time, so load,
        // expand and save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Intents from createLoadIntent carry 0 here; without the extra, the one-day
            	// default applies.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, MILLISECS_IN_DAY);

            	// A missing or empty filename fails at once with ERROR_LOADING, without any file
            	// access.
            	if ((filename == null) || ("".equals(filename))) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
            	}
            	else {
    				// After loading, the cancel flag, a cancelled loader or a cancelled earlier
    				// expander each override the result, so even a loaded playlist is then
    				// reported as CANCELLED_LOADING.
    				Playlist playlist = loadPlaylist(filename, maxAge);
	            	
            		// check to see if the loader or the expander has been cancelled
            		if (cancelled || 
            			((loader != null) && (loader.isCancelled())) || 
            			((expander != null) && (expander.isCancelled()))) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if (playlist != null) {
            			broadcastPlaylistLoaded(playlist, filename);
            		}
            		else {
            			// Covers stale, missing and failed files; the status extra set by
            			// loadPlaylist says which.
            			broadcastPlaylistNotLoaded(filename);
            		}
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	int filesResId = 0;
            	int titlesResId = 0;
            	int descriptionsResId = 0;
            	int trackTypesResId = 0;
        		boolean saveAfterExpanding = false;
            	String filename = null;
            	String playlistId = null;
            	
            	// what playlist to expand?
            	Playlist playlistToExpand = getCurrentPlaylist();
            	// Expansion works on the playlist currently held in the static field. With none
            	// there, it fails before reading any extras.
            	if (playlistToExpand != null) {
            		playlistId = playlistToExpand.id;
	            	// Missing resource-id extras stay 0. The four string arrays are looked up by
	            	// these ids and passed to the expander together.
	            	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	            	
	            	filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename still passes this test, and savePlaylist then reports
	            	// ERROR_SAVING.
	            	saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	}
            	else {
            		playlistId = null;
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
            	}

        		// expand the playlist
        		Playlist expandedPlaylist = null;
        		
        		// check to see if the expander has been cancelled
        		if (cancelled) {
        			// A cancel that arrived before expansion began stops here, before any expander
        			// is created.
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistToExpand.id);        			
        			return;
        		}
            	else if (playlistToExpand != null) {
            		Resources resources = getResources();
            		if (resources != null) { 
                		// Stored in the field before expanding, so a cancel from onStartCommand
                		// can reach it while expand runs.
                		expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                		if (expander != null) {
                			String[] filesList = resources.getStringArray(filesResId);
                			String[] titlesList = resources.getStringArray(titlesResId);
                			String[] descriptionsList = resources.getStringArray(descriptionsResId);
                			String[] trackTypesList = resources.getStringArray(trackTypesResId);

            				// add the auth data before expanding
            				expander.authUser = playlistToExpand.authUser;
            				// The expander takes its auth and path settings from the source
            				// playlist before expand is called.
            				expander.authPassword = playlistToExpand.authPassword;
                			expander.basePath = playlistToExpand.basePath;
                			expander.pathSuffix = playlistToExpand.pathSuffix;                			
                			
                			expandedPlaylist = expander.expand(filesList, titlesList, descriptionsList, trackTypesList).toPlaylist();
                		}
            		}
            	}
        		
        		// check to see if the expander has been cancelled
        		if ((expander != null) && expander.isCancelled()) {
        			// A cancel during expand overrides any expanded result.
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);        			
        		}        		
        		else if (expandedPlaylist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
        			// AudioService gets the expanded playlist first, the broadcast then makes it
        			// current, and only after that is it saved.
        			AudioService.onPlaylistExpanded(expandedPlaylist);
        			
        			broadcastPlaylistExpanded(expandedPlaylist);
        			        			
        			// should we save the expanded playlist to file
        			if (saveAfterExpanding) {
        				// Saving sets SAVING and then SAVED or ERROR_SAVING, so afterwards the
        				// stored status no longer reads EXPANDED.
        				savePlaylist(expandedPlaylist, filename);
        			}
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING for bad input. It saves whatever
            	// playlist is current at this moment.
            	setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            }            
        }
    }

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver calling getCurrentPlaylist gets the expanded
            // playlist.
            setCurrentPlaylist(expandedPlaylist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status names the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
	    	Intent broadcast = new Intent();
	    	broadcast.setAction(BROADCAST_LOADED);
	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	// Same order as for expansion: the static field is updated before receivers are told.
	    	setCurrentPlaylist(playlist);
	    	
	    	broadcast.putExtra(EXTRA_FILENAME, filename);
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	
	    	broadcastManager.sendBroadcast(broadcast);
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// onStartCommand runs on the main thread before the intent is queued, so the
            	// cancel reaches a job already running on the worker.
            	cancelled = true;
            	
            	if (loader != null) {
            		loader.state = PlaylistLoader.State.CANCELLED;
            	}
            	
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// stopSelf leads to onDestroy, which repeats the cancel for any loader or expander
            	// still running.
            	stopSelf();
            }
        }
    	// The cancel intent is still queued, and onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
