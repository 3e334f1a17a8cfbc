/*
 * Loads, expands and saves one shared current playlist on an IntentService worker thread, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the action: LOAD reads a
 * file through Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from four
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist
 * to a file. Each action records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so readStatus and the is... helpers can report progress from any component. A
 * CANCEL intent is acted on in onStartCommand, before queuing, so it can reach work that is
 * already running.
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

/**
 * Requests are handled one at a time on the worker thread, while onStartCommand and onDestroy run
 * on the main thread; the volatile fields are shared between those threads.
 */
public class Audioplayer_1600054074_4615d2424f_PlaylistManager extends IntentService {
	/**
	 * Each ACTION and BROADCAST string starts with the prefix returned by getActionPrefix; the
	 * EXTRA strings use a different prefix.
	 */
	private static final String ACTION_LOAD = "com.weldania.lguipankterbaruofln.Audioplayer_1600054074_4615d2424f.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.weldania.lguipankterbaruofln.Audioplayer_1600054074_4615d2424f.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.weldania.lguipankterbaruofln.Audioplayer_1600054074_4615d2424f.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.weldania.lguipankterbaruofln.Audioplayer_1600054074_4615d2424f.PlaylistManager.action.CANCEL";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered in this app's process
	 * get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.weldania.lguipankterbaruofln.Audioplayer_1600054074_4615d2424f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weldania.lguipankterbaruofln.Audioplayer_1600054074_4615d2424f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.weldania.lguipankterbaruofln.Audioplayer_1600054074_4615d2424f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.weldania.lguipankterbaruofln.Audioplayer_1600054074_4615d2424f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.weldania.lguipankterbaruofln.Audioplayer_1600054074_4615d2424f.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the preferences file that holds the last status under STATUS_KEY; putStatus writes
	 * it and readStatus reads it.
	 */
	private static final String PLAYLIST_STATUS_PREFS = "com.weldania.lguipankterbaruofln.Audioplayer_1600054074_4615d2424f.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it outlives any one service instance; a successful load or expand replaces it,
	 * and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Reassigned by both loadPlaylist and savePlaylist, which is why onDestroy leaves it alone
	 * while the status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1600054074_4615d2424f_PlaylistManager() {
        super("Audioplayer_1600054074_4615d2424f_PlaylistManager");
    }
    
    /**
     * Lets callers build or match the ACTION and BROADCAST strings without access to the private
     * constants.
     */
    public static String getActionPrefix() {
    	return "com.weldania.lguipankterbaruofln.Audioplayer_1600054074_4615d2424f.PlaylistManager.";
    }
    
    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file is read however old its
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600054074_4615d2424f_PlaylistManager.class);
    	
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    	return intent;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; putStatus always stores an enum name(), so
     * valueOf gets a name it can map back to a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
    	String statusString;
    	
    	if (prefs != null) {
    		if (prefs.contains(STATUS_KEY)) {
    			statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(statusString);
    		}
    	}
    	
    	return status;
    }
    
    /**
     * Each helper reads the preferences once and compares against the status held there, not
     * against the service field.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A running or pending load is cancelled, but not while a save is under way, so a save can
     * finish; an expansion is cancelled in every case.
     */
    @Override
    public void onDestroy() {
    	if ((status != PlaylistStatus.SAVING) && (loader != null)) {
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// Set before any work, so isLoadingOrExpanding reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day when the extra is absent; createLoadIntent always supplies
            	// 0.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	Intent broadcastIntent;

            	// A null or empty filename never reaches the loader and is reported as
            	// ERROR_LOADING.
            	if ((filename != null) && (!"".equals(filename))) {      
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            		// Cancellation is checked before the result: the CANCEL flag first, then the
            		// loader, then any expander left by an earlier EXPAND, and each gives
            		// CANCELLED_LOADING.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if ((loader != null) && (loader.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if ((expander != null) && (expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if (playlist != null) {
        	    		if (playlist != null) {
	        				broadcastIntent = new Intent();
	            			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			currentPlaylist = playlist;
	                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            			broadcastManager.sendBroadcast(broadcastIntent);
        	    		}
            		}
            		else {
            			// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
            			// ERROR_LOADING, so receivers can tell why nothing was loaded.
            			broadcastIntent = new Intent();
            			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            			broadcastManager.sendBroadcast(broadcastIntent);
            		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist expandedPlaylist = null;
            	String playlistId;
            	Playlist playlist = currentPlaylist;
            	
            	// EXPAND works only on an already loaded current playlist; without one it reports
            	// ERROR_EXPANDING with neither filename nor id.
            	if (playlist != null) {
            		playlistId = playlist.id;
                	Resources resources;
                	String[] files;
                	String[] titles;
                	String[] descriptions;
                	String[] trackTypeStrings = null;
            		// The caller must supply all four ids; 0 is not a valid resource id, so
            		// getStringArray would throw for a missing extra.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving after expansion needs the flag set and a non-empty filename; a null
            		// filename passes this test, and savePlaylist then reports ERROR_SAVING.
            		boolean doSaving = (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            		
            		// A cancel already received stops the request here, before any resources are
            		// read.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
            		}
            		else if (playlist != null) { 
                    	resources = getResources();
                    	
	            		if (resources != null) {
	            			// The expander gets the id and name, and then the other metadata
	            			// copied from the current playlist, so the expanded playlist keeps
	            			// them.
	            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            			
	            			if (expander != null) {
			            		files = resources.getStringArray(filesResId);
			            		titles = resources.getStringArray(titlesResId);
			            		descriptions = resources.getStringArray(descriptionsResId);
			            		trackTypeStrings = resources.getStringArray(trackTypesResId);
			            		expander.author = playlist.author;
			            		expander.artworkUrl = playlist.artworkUrl;
			            		expander.description = playlist.description;
			            		expander.genre = playlist.genre;
	
			            		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).toPlaylist();
	            			}
	            		}
            		}
            		
            		// Checked after expand returns, so a cancel during expansion wins over any
            		// result it produced.
            		if ((expander != null) && (expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		}
            		else if (expandedPlaylist != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			// AudioService is told before the broadcast is sent and before
            			// currentPlaylist is replaced.
            			AudioService.onPlaylistExpanded(expandedPlaylist);
            			
	    	    		if (expandedPlaylist != null) {
		    	    		intent = new Intent();
		        			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        			intent.addCategory(Intent.CATEGORY_DEFAULT);
		        			currentPlaylist = expandedPlaylist;
		        			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        			broadcastManager.sendBroadcast(intent);
	    	    		}
                		
            			// Runs in this same request after the EXPANDED broadcast, and sends its
            			// own SAVED or error broadcast.
            			if (doSaving) {
                			savePlaylist(expandedPlaylist, filename);
            			}
            		}
            		else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
            		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds; with no playlist loaded, savePlaylist
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		Playlist playlist = currentPlaylist;
        		
        		savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Do nothing.
            }
        }
    }    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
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
    	
    	// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }    
    
    /**
     * Stores the new loader in the field so a CANCEL or onDestroy can reach it. Returns null
     * unless the file opens and is fresh enough.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					// A cancel is reported by the caller; a failure is a loading error.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else if ((maxAgeMillisecs <= 0) || (((now - loader.timestamp) <= maxAgeMillisecs) && ((now - loader.timestamp) >= 0))) {	// and not in the future!
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
    }
    
    /**
     * Reports ERROR_SAVING for a null playlist or a null or empty filename; otherwise it wraps the
     * playlist in a new loader that writes it out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
		else {
			// Needed for the expand-then-save path, where the status was EXPANDED, so that
			// onDestroy does not cancel this loader.
			setStatus(PlaylistStatus.SAVING);
	
			loader = new Playlist.PlaylistLoader(playlist);
			
    		if (loader == null) {
    			return;
    		}
    		
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
    }
        
    /**
     * Adds the status set just before this call, and adds filename and playlist id only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so the stored status is already updated when the broadcast that
     * follows is received.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(STATUS_KEY, status);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
    	
    	if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	
            if (editor != null) {
        		editor.putString(key, status.name());
        		editor.commit();
            }
    	}
    }
}
