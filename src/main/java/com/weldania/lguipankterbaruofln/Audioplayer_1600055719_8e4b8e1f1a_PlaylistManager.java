/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load reads a
 * stored playlist, checks its age and publishes it. An expand adds tracks from string-array
 * resources to the current playlist and can then save it, and a save writes that playlist out.
 * Every outcome goes out as a local broadcast carrying the filename, playlist id or status name.
 * The static currentPlaylist links the three actions, so expand and save need an earlier
 * successful load or setCurrentPlaylist. Each status change is also written to SharedPreferences,
 * so other components can poll it through readStatus.
 */
package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600055719_8e4b8e1f1a_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name below starts with this prefix followed by "PlaylistManager.",
   * which is exactly what getActionPrefix returns, so receivers can match on it.
   */
  final static String ACTION_PREFIX = "com.weldania.lguipankterbaruofln.Audioplayer_1600055719_8e4b8e1f1a.";
  
  public final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "PlaylistManager.action.LOAD";

  public final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
  
  public final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "PlaylistManager.action.SAVE";               
   
  public final static String ACTION_CANCEL_EXPANDING
    = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
  
  public final static String BROADCAST_PLAYLIST_LOADED
    = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
  
  public final static String BROADCAST_PLAYLIST_NOT_LOADED
    = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 
  public final static String BROADCAST_PLAYLIST_EXPANDED
    = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  public final static String BROADCAST_PLAYLIST_SAVED
    = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  public final static String BROADCAST_ERROR
    = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
  
  /**
   * Extras use their own prefix, which lacks the player segment of ACTION_PREFIX.
   */
  private final static String EXTRA_PREFIX = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.";
  
  public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  
  public final static String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  
  public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  
  public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  
  public final static String EXTRA_DESCRIPTIONS_RES_ID
    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  public final static String EXTRA_TRACK_TYPES_RES_ID
    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  public final static String EXTRA_SAVE_AFTER_EXPANDING
    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  
  public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  
  public final static String EXTRA_PLAYLIST_ID
    = EXTRA_PREFIX + "PLAYLIST_ID";
        
  /**
   * This preferences file holds the single STATUS key written by storeStatus.
   */
  private final static String PREFS_NAME = ACTION_PREFIX + "PlaylistManager";
  
  private final static String STATUS_PREFERENCE = "STATUS";
  
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 
  /**
   * Static, so it outlives each service instance; an IntentService stops once its queue is empty,
   * which drops the instance fields but keeps this value.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Shared by loading and saving, and set before either starts so that a cancel from
   * onStartCommand or onDestroy on the main thread can reach it.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * Never reset within an instance, so once a cancel arrives, every later load or expand queued on
   * the same instance reports itself cancelled.
   */
  private volatile boolean cancelled;
  
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  
  public Audioplayer_1600055719_8e4b8e1f1a_PlaylistManager() {
    super("Audioplayer_1600055719_8e4b8e1f1a_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Creates an intent to start the PlaylistManager with the intention to
   * load a playlist.
   * 
   * @param context The caller's context
   * @param filename The filename of the playlist file to load
   * @return An intent ready to be passed to startService().
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    Intent loadIntent
      = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1600055719_8e4b8e1f1a_PlaylistManager.class);

    loadIntent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness test in loadPlaylist, so this intent loads the file
    // however old it is.
    loadIntent.putExtra(EXTRA_MAX_AGE, 0l);

    return loadIntent;
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    // Check Intent
    if (intent == null) {
      return;
    }
    
    // See what action was requested...
    String action = intent.getAction();
    
    if (ACTION_LOAD_PLAYLIST.equals(action)) {
      //-----------------------------------------------------------------------
      // Load playlist
      //-----------------------------------------------------------------------
      setStatus(PlaylistStatus.LOADING);
      
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      
      // Without the extra the limit is 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
      long maxAgeMillisecs
        = intent.getLongExtra(EXTRA_MAX_AGE, 86400000l);
      
      if ((filename == null) || "".equals(filename)) {
        //---------------------------------------------------------------------
        // No filename given
        //---------------------------------------------------------------------
        setStatus(PlaylistStatus.ERROR_LOADING);
        // The status is set first because broadcastError reads the status field for its
        // EXTRA_STATUS.
        broadcastError(filename, null);
        return;
      }
      
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      
      // A cancelled expander left over from an earlier expand in this instance also makes this
      // load count as cancelled.
      if (cancelled || ((loader != null) && loader.isCancelled())
          || ((expander != null) && expander.isCancelled())) {
        //---------------------------------------------------------------------
        // Playlist NOT loaded
        //---------------------------------------------------------------------
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if (playlist != null) {
        //---------------------------------------------------------------------
        // Playlist loaded
        //---------------------------------------------------------------------
        if (playlist != null) {
          Intent broadcastIntent = new Intent();

          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced only on success, so a failed or stale load leaves the
          // previous playlist available to expand and save.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
      } else {
        //---------------------------------------------------------------------
        // Playlist NOT loaded
        //---------------------------------------------------------------------
        Intent broadcastIntent = new Intent();

        // The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, the last also
        // after a silent loader failure.
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
      //-----------------------------------------------------------------------
      // Expand playlist
      //-----------------------------------------------------------------------
      setStatus(PlaylistStatus.EXPANDING);
      
      // The static playlist is copied into a local once, so a concurrent setCurrentPlaylist cannot
      // switch playlists partway through the expansion.
      Playlist playlist2Expand = currentPlaylist;
      
      String playlistId = null;
      
      if (playlist2Expand != null) {
        playlistId = playlist2Expand.id;
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      
      // A missing extra yields 0 here, and each of the four ids is later passed to getStringArray,
      // so callers must supply every one.
      int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      
      int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      
      int descriptionsArrayResId
        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      
      int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

      String filename = intent.getStringExtra(EXTRA_FILENAME);
      
      // For example, an empty filename gives false, so nothing is saved. A null filename gives
      // true and passes on, and savePlaylist then rejects it with ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filename);
      
      saveAfterExpanding = saveAfterExpanding
        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         
      Playlist expandedPlaylist = null;
      
      // This check catches a cancel that arrived before any tracks are built.
      if (cancelled) {
        //---------------------------------------------------------------------
        // Cancelled
        //---------------------------------------------------------------------
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist2Expand.id);
        return;
      } else if (playlist2Expand != null) {
        //---------------------------------------------------------------------
        // Expand playlist
        //---------------------------------------------------------------------
        Resources resources = getResources();

        if (resources != null) {
          // The expander is stored in the field before addTracks runs, so a cancel arriving while
          // the tracks are built can reach it through onStartCommand.
          expander
            = new Playlist.PlaylistExpander(playlist2Expand.id, playlist2Expand.title);

          if (expander != null) {
            String[] filenames = resources.getStringArray(filesArrayResId);

            String[] titles = resources.getStringArray(titlesArrayResId);

            String[] descriptions
              = resources.getStringArray(descriptionsArrayResId);
            
            String[] types = resources.getStringArray(typesArrayResId);

            // Copying these fields, along with the id and title passed to the constructor, keeps
            // the expanded playlist's metadata equal to the source's.
            expander.author = playlist2Expand.author;
            
            expander.description = playlist2Expand.description;

            expander.copyright = playlist2Expand.copyright;
            
            expander.moreInfo = playlist2Expand.moreInfo;

            expandedPlaylist
              = expander.addTracks(filenames, titles, descriptions, types).build();
          }
        }
      }
      
      // A cancel during addTracks discards the result even if build returned a playlist.
      if ((expander != null) && expander.isCancelled()) {
        //---------------------------------------------------------------------
        // Expanding CANCELLED
        //---------------------------------------------------------------------
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else if (expandedPlaylist != null) {
        //---------------------------------------------------------------------
        // Playlist EXPANDED
        //---------------------------------------------------------------------
        setStatus(PlaylistStatus.EXPANDED);
        
        // AudioService is told about the expanded playlist before the broadcast goes out to
        // receivers.
        AudioService.playlistExpanded(expandedPlaylist);
        
        if (expandedPlaylist != null) {
          Intent broadcastIntent = new Intent();

          broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }
                  
        // The save runs on this same worker thread after the EXPANDED broadcast, so receivers get
        // EXPANDED first and then SAVED or an error.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else {
        //---------------------------------------------------------------------
        // Playlist NOT expanded
        //---------------------------------------------------------------------
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
      //-----------------------------------------------------------------------
      // Save playlist
      //-----------------------------------------------------------------------
      setStatus(PlaylistStatus.SAVING);
      
      // A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error broadcast
      // inside savePlaylist.
      savePlaylist(currentPlaylist,
        intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL_EXPANDING.equals(action)) {
      //-----------------------------------------------------------------------
      // Cancelling is handled in onStartCommand()
      //-----------------------------------------------------------------------
      ;
    }
  }
  
  /**
   * Validates its inputs, wraps the playlist in a fresh loader kept in the shared field, and then
   * writes it. Success sets SAVED and broadcasts the filename. An IOException sets ERROR_SAVING
   * and sends an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    
    loader = new Playlist.PlaylistLoader(playlist);
    
    if (loader != null) {
      try {
        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
        
        broadcastSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  
  /**
   * Updates the in-memory status and the persisted copy together, which callers must do before any
   * broadcast that reports the status.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    storeStatus(STATUS_PREFERENCE, status);
  }
  
  /**
   * The filename and playlist id extras are added only when non-null, so receivers must handle
   * their absence.
   */
  private void broadcastError(final String filename, final String playlistId) {
    Intent broadcastIntent = new Intent();
    
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }
       
  private void broadcastSaved(final String filename) {
    Intent broadcastIntent = new Intent();
    
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }
    
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {    
    // onStartCommand runs on the main thread as soon as an intent arrives, before IntentService
    // queues it. A cancel therefore takes effect while onHandleIntent is still busy with earlier
    // work, instead of waiting behind it.
    if ((intent != null)
        && ACTION_CANCEL_EXPANDING.equals(intent.getAction())) {
      cancelled = true;
      
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      if (expander != null) {
        expander.cancel();
      }
      
      // The cancel intent is still passed to super below, so it is queued and later reaches
      // onHandleIntent, where it does nothing.
      stopSelf();
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
   
  @Override
  public void onDestroy() {
    // While the status is SAVING the loader is not cancelled, so a save in progress can finish
    // when the service is destroyed.
    if ((status != PlaylistStatus.SAVING) && (loader != null)
        && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    if ((expander != null) && (expander.isRunning() || expander.isWaiting())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }
  
  /**
   * Retrieves the context package-related action prefix.
   * 
   * @return The context package-related action prefix.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX + "PlaylistManager.";
  }
  
  /**
   * Returns the loaded playlist only when the loader neither failed nor was cancelled and the age
   * check passes; every other path returns null, and the status records the reason.
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
    Playlist result = null;
    
    if ((loader = new Playlist.PlaylistLoader()) != null) {
      try {
        // The clock is read before load, so the age is measured from when the load began.
        long now = System.currentTimeMillis();
        
        loader.load(this, filename);
        
        // A cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          
          // For example, with a one-day limit of 86400000 and a timestamp 90000000 ms old, the age
          // exceeds the limit and the playlist is STALE. A timestamp in the future gives a
          // negative age and is also STALE.
          if ((maxAgeInMilliseconds > 0) && ((age < 0)
            || (age > maxAgeInMilliseconds))) {
          //-----------------------------------------------------------------
          // Stale
          //-----------------------------------------------------------------
            setStatus(PlaylistStatus.STALE);
          } else {        
            result = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // Only a fresh playlist is handed to AudioService; a stale one is dropped without
            // being built.
            AudioService.playlistLoaded(result);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This catch must come before the IOException one, because FileNotFoundException is a
        // subclass and would otherwise be caught there.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return result;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  private void storeStatus(String key, PlaylistStatus status) {
    // commit writes synchronously, so a readStatus that follows sees the new value.
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      
      if (editor != null) {
        editor.putString(key, status.name());
        
        // Commit the edits!
        editor.commit();
      }
    }
  }
  
  /**
   * Reads the persisted status, so callers need only a context and no service instance. It returns
   * UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences settings
      = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
    if ((settings != null) && settings.contains(STATUS_PREFERENCE)) {
      String statusStr = settings.getString(STATUS_PREFERENCE,
        PlaylistStatus.UNKNOWN.name());
      
      // valueOf round-trips because storeStatus writes only enum names.
      status = PlaylistStatus.valueOf(statusStr);
    }
    
    return status;
  }
   
  /**
   * This and the two helpers below all read the persisted status at the moment of the call.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return ((status == PlaylistStatus.LOADING)
      || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);

    return ((status == PlaylistStatus.SAVING)
      || (status == PlaylistStatus.EXPANDING));
  }
}
