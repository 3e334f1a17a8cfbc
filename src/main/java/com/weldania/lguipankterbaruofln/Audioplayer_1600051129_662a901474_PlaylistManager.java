/*
 * An IntentService that handles LOAD, EXPAND and SAVE requests for a Playlist one at a time on its
 * worker thread. It writes each step as a PlaylistStatus to private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read progress from any context. A
 * successful load or expand replaces the static current playlist. SAVE writes that playlist and
 * EXPAND starts from it, so both need an earlier load or setCurrentPlaylist call. Results go out
 * as local broadcasts carrying a filename, a playlist id or a status name. CANCEL is caught in
 * onStartCommand on the main thread and flags the running loader or expander through volatile
 * fields that the worker checks when its step returns.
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

	/*
	 * IntentService that loads, expands and saves Playlists in the background.
	 * The current Playlist is held in a static field so other components can
	 * reach it, so be careful when calling setCurrentPlaylist().
	 */
	public class Audioplayer_1600051129_662a901474_PlaylistManager extends IntentService {
	
		/**
		 * Shared by the action and broadcast names below; the EXTRA keys use their own prefix.
		 */
		public static final String ACTION_PREFIX = "com.weldania.lguipankterbaruofln.Audioplayer_1600051129_662a901474.PlaylistManager.";
		
		/**
		 * Preferences file that holds the single "STATUS" entry written by saveStatus and read by
		 * readStatus.
		 */
		private static final String PREF_FILE_NAME = "com.weldania.lguipankterbaruofln.Audioplayer_1600051129_662a901474.PlaylistManager";
		
		// ACTIONS THEY CAN REQUEST OF US:
		protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
		// BROADCASTS WE SEND
		public static final String BROADCAST_PLAYLIST_LOADED 		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		/**
		 * NOT_LOADED carries EXTRA_STATUS so receivers can tell STALE from NOT_FOUND or
		 * ERROR_LOADING; ERROR also carries the status name.
		 */
		public static final String BROADCAST_PLAYLIST_NOT_LOADED 	= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String BROADCAST_PLAYLIST_SAVED 		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		public static final String BROADCAST_PLAYLIST_EXPANDED		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		public static final String BROADCAST_ERROR 					= ACTION_PREFIX + "broadcast.ERROR";
	
		public static final String EXTRA_FILENAME 					= "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME";
		public static final String EXTRA_PLAYLIST_ID 				= "com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";
		/**
		 * When a LOAD intent lacks this extra, the one-day default below applies; a value of 0 or
		 * less accepts any age.
		 */
		public static final String EXTRA_MAX_AGE_MILLISECS 			= "com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String EXTRA_STATUS 					= "com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS";
		public static final String EXTRA_DESCRIPTIONS_RES_ID 		= "com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_FILES_RES_ID 				= "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID 		= "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID 				= "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";
		/**
		 * Honoured only when EXTRA_FILENAME is not the empty string.
		 */
		public static final String EXTRA_SAVE_AFTER_EXPANDING 		= "com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
		protected static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000; // 1 day (24 * 60 * 60 * 1000)
		
		/**
		 * Static, so it outlives a single service instance; it is set by successful LOAD and
		 * EXPAND and read by EXPAND and SAVE.
		 */
		private static Playlist s_currentPlaylist = null;
		
		private LocalBroadcastManager broadcaster;
		/**
		 * Volatile because onDestroy reads it on the main thread while the worker thread writes it
		 * through setStatus.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Replaced on every load and save; the main thread may set its state to CANCELLED while
		 * the worker is still using it.
		 */
		private volatile Playlist.PlaylistLoader loader;
		private volatile Playlist.PlaylistExpander expander;
		private volatile boolean cancelled; // if we've been cancelled by user	
	
		/**
		 * Returns UNKNOWN when the key is absent; a stored string that is not an enum name makes
		 * valueOf throw IllegalArgumentException.
		 */
		static PlaylistStatus readStatus(ContextWrapper cw) {
			String strKey = "STATUS";
			PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
			
			SharedPreferences prefs = cw.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				if (prefs.contains(strKey)) {			
					String strVal = prefs.getString(strKey, PlaylistStatus.UNKNOWN.name());
					retVal = PlaylistStatus.valueOf(strVal);
				}
			}
			return retVal;
		}
		
		static boolean isLoading(ContextWrapper cw) {
			PlaylistStatus status = readStatus(cw);
			// EXPANDING counts as loading here and as saving in isSaving below.
			return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}
		
		static boolean isSaving(ContextWrapper cw) {
			PlaylistStatus status = readStatus(cw);
			return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}
		
		static boolean isExpanding(ContextWrapper cw) {
			PlaylistStatus status = readStatus(cw);
			return status == PlaylistStatus.EXPANDING;
		}
		
		public static String getActionPrefix() {
			return ACTION_PREFIX;
		}
		
		static Playlist getCurrentPlaylist() {
			return s_currentPlaylist;
		}
		
		static void setCurrentPlaylist(Playlist playlist) {
			s_currentPlaylist = playlist;
		}
		
		/*
		 * An Intent that launches this with a request to LOAD a Playlist and broadcast it.
		 */
		static Intent createLoadIntent(Context ctx, String strFilename) {
			// Targets this class explicitly, and a max age of 0 makes loadPlaylist accept a stored
			// playlist of any age.
			Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1600051129_662a901474_PlaylistManager.class);		
			intent.putExtra(EXTRA_FILENAME, strFilename);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
		}
		
		/*
		 * Must provide a name for the worker thread
		 */
		public Audioplayer_1600051129_662a901474_PlaylistManager() {
			super("Audioplayer_1600051129_662a901474_PlaylistManager");
		}
	
		@Override
		public void onCreate() {
			super.onCreate();
			// Created here so it exists before onHandleIntent runs; every broadcast from this
			// class stays inside the app process.
			broadcaster = LocalBroadcastManager.getInstance(this);
		}
	
		@Override
		public void onDestroy() {
	    	// While saving, the loader is doing a write, so it is left alone; the expander is
	    	// cancelled in either case.
	    	if (status != PlaylistStatus.SAVING) {
	    		if (loader != null) { // if we were cancelled, loader may not have even been instantiated
	    			if (loader.isPending() || loader.isRunning()) {
	    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // destroy
	    			}
	    		}
	    	}
	    	if (expander != null) { // if we were cancelled, expander may not have even been instantiated
	    		if (expander.isPending() || expander.isRunning()) {
	    			expander.cancel();
	    		}
	    	}
			super.onDestroy();
		}
	
		/**
		 * Keeps the in-memory field and the preferences entry in step; commit is synchronous, so
		 * the new value is stored by the time this returns.
		 */
		private void setStatus(PlaylistStatus status) {
			this.status = status;
			saveStatus("STATUS", status);
		}
		
		private void saveStatus(String key, PlaylistStatus status) {
			SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();				
				if (ed != null) {
					ed.putString(key, status.name());
					ed.commit();
				}
			}
			
		}
		
		/**
		 * Sends the current status name, so callers set the status before calling this; filename
		 * and id are added only when non-null.
		 */
		private void broadcastError(String f, String id) {        
	        Intent intent = new Intent();
	        intent.setAction(Audioplayer_1600051129_662a901474_PlaylistManager.BROADCAST_ERROR);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(Audioplayer_1600051129_662a901474_PlaylistManager.EXTRA_STATUS, status.name());
	        if (f != null) intent.putExtra(Audioplayer_1600051129_662a901474_PlaylistManager.EXTRA_FILENAME, f);
	        if (id != null) intent.putExtra(Audioplayer_1600051129_662a901474_PlaylistManager.EXTRA_PLAYLIST_ID, id);
	        broadcaster.sendBroadcast(intent);
		}
		
		private void broadcastPlaylistSaved(String f) {
	        Intent intent = new Intent();
	        intent.setAction(Audioplayer_1600051129_662a901474_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(Audioplayer_1600051129_662a901474_PlaylistManager.EXTRA_FILENAME, f);
	        broadcaster.sendBroadcast(intent);
		}	
		
		/**
		 * Returns a Playlist only when the read succeeds and the age test passes; otherwise it
		 * returns null with status STALE, NOT_FOUND or ERROR_LOADING.
		 */
		private Playlist loadPlaylist(String f, long maxAgeMillis) {
			Playlist retVal = null;
			loader = new Playlist.PlaylistLoader();
	    	if (loader != null) {
		    	try {
		    		// The time is taken before reading, so the time spent reading does not count
		    		// toward the playlist's age.
		    		long timeNow = System.currentTimeMillis();
		    		loader.readFrom(this, f); 
			    	// If the loader was cancelled or failed, null is returned. A cancel leaves the
			    	// status as the caller left it; a failure sets ERROR_LOADING.
			    	if (!loader.isCancelled() && !loader.hasFailed()) {
					    // a maxAgeMillis of 0 or less accepts a playlist of any age
				    	long timeDiff = timeNow - loader.timestamp;
			    	 	// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old,
			    	 	// timeDiff exceeds the limit and the result is STALE; a timestamp in the
			    	 	// future gives a negative timeDiff and is also STALE unless maxAgeMillis
			    	 	// is 0 or less.
			    	 	if (maxAgeMillis <= 0 || (timeDiff >= 0 && timeDiff <= maxAgeMillis)) {
		    				retVal = loader.createPlaylist(this);
		    				setStatus(PlaylistStatus.FRESH);
		    				AudioService.onPlaylistLoaded(retVal);
		    			} else {
		    				setStatus(PlaylistStatus.STALE);
		    			}
			    	} else if (loader.hasFailed()) {
			    	  setStatus(PlaylistStatus.ERROR_LOADING);
			    	}
		    	}
		    	catch (FileNotFoundException e) {
		    		// FileNotFoundException is a subclass of IOException, so it must be caught
		    		// first to get its own NOT_FOUND status.
		    		setStatus(PlaylistStatus.NOT_FOUND);
		    	}
		    	catch (IOException e) {
		    		e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}			
	    	}
			return retVal;
		}
		
		/**
		 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast
		 * without any write.
		 */
		private void savePlaylist(Playlist p, String f) {
			
			if (p != null && f != null && !"".equals(f)) {				
				setStatus(PlaylistStatus.SAVING);
		    	// The loader wrapping p does the writing; storing it in the shared field lets
		    	// onDestroy see it while the status is SAVING.
		    	loader = new Playlist.PlaylistLoader(p);
		    	if (loader != null) {
			    	try {
			    		loader.writeTo(this, f); 
			    		setStatus(PlaylistStatus.SAVED);
			    		broadcastPlaylistSaved(f); // only broadcast it if we succeed
			    	}
			    	catch (IOException e) {
			    		e.printStackTrace();
			    		setStatus(PlaylistStatus.ERROR_SAVING);
			    		broadcastError(f,null);
			    	}
		    	}
	    	} else {
	    		setStatus(PlaylistStatus.ERROR_SAVING);		
	    		broadcastError(f,null);
	    	}
		}
	
		/**
		 * Copies id, name and connection settings from p into a fresh expander and converts its
		 * result to a Playlist; it returns null only when p is null.
		 */
		private Playlist expandPlaylist(Playlist p, String[] strDescriptions, String[] strFiles, String[] strTrackTypes, String[] titles) {
			Playlist retVal = null;
			if (p != null) {
				this.expander = new Playlist.PlaylistExpander(p.id, p.name);
				if (this.expander != null) {
					this.expander.apiUrl = p.apiUrl;
					this.expander.accessKey = p.accessKey;				
					this.expander.secretKey = p.secretKey;
					this.expander.localUrl = p.localUrl;
					// expand takes files, titles, descriptions and track types in that order,
					// which differs from this method's parameter order.
					retVal = this.expander.expand(strFiles, titles, strDescriptions, strTrackTypes)
						               .toPlaylist();
				}
			}
			return retVal;
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Runs on the main thread before the intent is queued, so a CANCEL reaches a loader or
			// expander that is still handling an earlier intent.
			if (intent != null) {
				String action = intent.getAction();			
				if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // tell it to exit
					}
					if (expander != null) {
						expander.cancel();
					}
					stopSelf();
				}
			}
			// Every intent, including CANCEL, is still passed on and queued for onHandleIntent.
			return super.onStartCommand(intent, flags, startId);			
		}    
		
		@Override
		protected void onHandleIntent(Intent intent) {
			// Runs on the IntentService worker thread, one intent at a time.
			if (intent != null) {
		    	final String action = intent.getAction();
		    	if (ACTION_LOAD.equals(action)) {
		    		// LOADING is stored before the filename is checked, so isLoading reports true
		    		// for the whole request.
		    		setStatus(PlaylistStatus.LOADING);
		    		final String strFile = intent.getStringExtra(EXTRA_FILENAME);	    		
		        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
		        	if ((strFile != null) && !"".equals(strFile)) {
		    	    	final Playlist playlist = loadPlaylist(strFile, maxAge);
		    	    	// Cancellation is checked before the result, so a playlist read just
		    	    	// before the flag was seen is reported as CANCELLED_LOADING rather than
		    	    	// loaded.
		    	    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		    	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    				broadcastError(strFile, null);
		    	    	}
		    	    	else if (playlist != null) {
		    	    		if (playlist != null) {
	    			        	Intent i = new Intent();
	    			        	i.setAction(BROADCAST_PLAYLIST_LOADED);
	    			        	i.addCategory(Intent.CATEGORY_DEFAULT);
	    			        	// The current playlist is replaced before the broadcast, so
	    			        	// receivers calling getCurrentPlaylist see the new one.
	    			        	s_currentPlaylist = playlist;
	    			        	i.putExtra(EXTRA_FILENAME, strFile);
	    			        	i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    			    broadcaster.sendBroadcast(i);
		    	    		}
		    			} else {
	    			        Intent j = new Intent();
	    			        j.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			        j.addCategory(Intent.CATEGORY_DEFAULT);
	    			        // Carries whatever loadPlaylist left, for example STALE, NOT_FOUND or
	    			        // ERROR_LOADING.
	    			        j.putExtra(EXTRA_STATUS, status.name());
	    			        j.putExtra(EXTRA_FILENAME, strFile);
	    			    	broadcaster.sendBroadcast(j);
		    			}
		        	} else { // received a null or empty string
		        		setStatus(PlaylistStatus.ERROR_LOADING);
			    		broadcastError(strFile, null);
		        	}
		    	} else if (ACTION_EXPAND.equals(action)) {	
		    		// EXPAND builds on the playlist already held in s_currentPlaylist, not on a
		    		// file.
		    		setStatus(PlaylistStatus.EXPANDING);
		    		
		    		Playlist playlist = null;
		    		Playlist p = s_currentPlaylist;
		    		if (p != null) {		    	
			    		String id = p.id;
			    		// A missing resource-id extra gives 0, which getStringArray rejects with
			    		// Resources.NotFoundException.
			    		int nDescriptionsRes = 	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    		int nFilesRes = 		intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    		int nTrackTypesRes = 	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    		int nTitlesRes = 		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    		String strFile = 		intent.getStringExtra(EXTRA_FILENAME);
		    			// A null filename passes the empty-string test; savePlaylist then rejects
		    			// it and ends in ERROR_SAVING.
		    			boolean fSave = 		!"".equals(strFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        	// A cancel seen before expansion starts reports CANCELLED_EXPANDING and
			        	// skips the resource reads entirely.
			        	if (cancelled){
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    		broadcastError(null, p.id);		        		
				    		return;
			        	} else if (p != null) {
			        		Resources res = getResources();
			        		if (res != null) {
				        		String[] strDescriptions = 	res.getStringArray(nDescriptionsRes);
				    			String[] strFiles = 		res.getStringArray(nFilesRes);
				    			String[] strTrackTypes = 	res.getStringArray(nTrackTypesRes);
				    			String[] titles = 			res.getStringArray(nTitlesRes);
				    			playlist = expandPlaylist(p, strDescriptions, strFiles, strTrackTypes, titles);
			        		}					
			        	}
			        	
			        	// a cancelled expansion is reported as an error and never saved
		    	    	if (this.expander != null && this.expander.isCancelled()) { 
		    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    				broadcastError(null, id);	        		
		    	    	} else {		    	    	
			        		if (playlist != null) {         
					        	// AudioService is told before the broadcast goes out.
					        	setStatus(PlaylistStatus.EXPANDED);
					        	AudioService.onPlaylistExpanded(playlist);
			        		
					        	if (playlist != null) {
				    			    Intent i = new Intent();
				    			    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    			    i.addCategory(Intent.CATEGORY_DEFAULT);
				    		        // The expanded playlist replaces the current one, so a later
				    		        // SAVE writes the expanded version.
				    		        s_currentPlaylist = playlist;
				    			    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    			    broadcaster.sendBroadcast(i);			    			    		    			    
					        	}
				        		// Saving runs after the expanded broadcast, so the status moves on
				        		// to SAVING and then SAVED or ERROR_SAVING.
				        		if (fSave) {
			            			savePlaylist(playlist, strFile);
				        		}
							} else {
				        		setStatus(PlaylistStatus.ERROR_EXPANDING);
					    		broadcastError(null, id);
				        	}
			        	}
		    		} else { // p was null
		        		// Without a current playlist there is no id to report, so the error
		        		// broadcast carries neither filename nor id.
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, null);
		    		}
		    	} else if (ACTION_SAVE.equals(action)) {
		    		// SAVING is set here and again inside savePlaylist; a null current playlist or
		    		// a bad filename ends in ERROR_SAVING.
		    		setStatus(PlaylistStatus.SAVING);	    		
		    		String strFile = intent.getStringExtra(EXTRA_FILENAME);	    		
	    			savePlaylist(s_currentPlaylist, strFile);
		    	} else if (ACTION_CANCEL.equals(action)) {
		    		// cancelling is handled in onStartCommand()
		    	}
			}
	    }
	}
