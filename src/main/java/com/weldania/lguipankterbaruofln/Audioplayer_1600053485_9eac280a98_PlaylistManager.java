/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request first records a PlaylistStatus
 * through setStatus, which keeps it in a field and also in a private SharedPreferences file, so
 * the static isExpanding-style checks can read it from any ContextWrapper. A loaded or expanded
 * playlist is kept in the static currentPlaylist, and later expand and save requests read it from
 * there, so they need a prior successful load or a setCurrentPlaylist call. A cancel arrives
 * through onStartCommand and sets volatile flags that the worker checks between steps.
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

public class Audioplayer_1600053485_9eac280a98_PlaylistManager
  extends IntentService
{
  /**
   * Action names are matched with equals in onHandleIntent and onStartCommand; any other action,
   * CANCEL included, does nothing on the worker thread.
   */
  private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
  private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
  private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
  private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
  /**
   * Broadcast names are assigned in the static block below; every broadcast carries
   * CATEGORY_DEFAULT, so a receiver's IntentFilter on the same LocalBroadcastManager must list
   * that category to match.
   */
  private static final String BROADCAST_ERROR;
  private static final String BROADCAST_PLAYLIST_EXPANDED;
  private static final String BROADCAST_PLAYLIST_LOADED;
  private static final String BROADCAST_PLAYLIST_NOT_LOADED;
  private static final String BROADCAST_PLAYLIST_SAVED;
  private static final String EXTRA_DESCRIPTIONS_RES_ID;
  private static final String EXTRA_FILENAME;
  private static final String EXTRA_FILES_RES_ID;
  private static final String EXTRA_MAX_AGE_MILLISECS;
  private static final String EXTRA_PLAYLIST_ID;
  private static final String EXTRA_SAVE_AFTER_EXPANDING;
  private static final String EXTRA_STATUS;
  private static final String EXTRA_TITLES_RES_ID;
  private static final String EXTRA_TRACK_TYPES_RES_ID;
  /**
   * Static, so it outlives each service instance: a successful load or expand sets it, and the
   * next expand or save request reads it, as do other classes through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy, on the main thread, cancel the expander and
   * loader while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent; it is checked after a load and before an expand starts.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Last status set by this instance; broadcastError and the not-loaded broadcast copy its name,
   * so it must be set before those sends.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader storage;
  
  public Audioplayer_1600053485_9eac280a98_PlaylistManager()
  {
    // The name labels the worker thread that IntentService starts for onHandleIntent.
    super("Audioplayer_1600053485_9eac280a98_PlaylistManager");
  }
  
  static {
    // extras use a shorter prefix than actions and broadcasts
    EXTRA_FILENAME = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME";
    EXTRA_MAX_AGE_MILLISECS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    EXTRA_FILES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";
    EXTRA_TITLES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";
    EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    EXTRA_PLAYLIST_ID = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";
    EXTRA_STATUS = "com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS";
    BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    // Explicit intent aimed at this class; passing it to startService queues it for
    // onHandleIntent.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600053485_9eac280a98_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // load regardless of age
    return intent;
  }
  
  /**
   * Reads the header first and reads the tracks only when the header's timestamp is within
   * maxAgeMillis; every outcome is recorded with setStatus, and a null return means nothing
   * loaded. Example: with maxAgeMillis 86400000 and a header written 90000000 ms ago, age is
   * 90000000, so the status becomes STALE and no tracks are read; a maxAgeMillis of 0 skips the
   * age test.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
     Playlist playlist = null;
    // A new loader for each call, kept in the field so that a cancel from onStartCommand or
    // onDestroy can reach it.
    storage = new Playlist.PlaylistLoader();
    
    if (storage == null)
      return null;
      try
      {
        // Taken before the header read, so time spent reading does not count toward the age.
        long now = System.currentTimeMillis();
        storage.readHeader(this, filename);
                
        // If the header read was cancelled, the status is left unchanged (LOADING from
        // onHandleIntent); if it failed, it becomes ERROR_LOADING. Either way null is returned.
        if ((!storage.isCancelled()) && (!storage.isFailed())) {
          long age = now - storage.timestamp;
                  
          // A negative age, where the stored timestamp is ahead of the clock, is also treated as
          // stale.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))){
            PlaylistStatus newStatus = PlaylistStatus.STALE;
            setStatus(newStatus);    
          }
          else
          {
            playlist = storage.readPlaylist(this);
            PlaylistStatus newStatus = PlaylistStatus.FRESH;
            setStatus(newStatus);
            // AudioService is told before onHandleIntent sets currentPlaylist and sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
          
        } else if (storage.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
              
      }
      catch (FileNotFoundException e)
      {
        // A missing file becomes NOT_FOUND, kept apart from other read errors, so receivers of the
        // not-loaded broadcast can tell the two cases apart.
        PlaylistStatus newStatus = PlaylistStatus.NOT_FOUND;
          
        setStatus(newStatus);
          
      }
      catch (IOException e) {
        e.printStackTrace();
        PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
          
        setStatus(newStatus);
      }
    return playlist;
  }
  
  /**
   * Reads the status stored by writeStatus, so any component can check it without a reference to
   * the service; returns UNKNOWN when none has been stored. A stored string that is not a
   * PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The file name and the STATUS key must match writeStatus; if either changes on only one side,
    // this method and the isExpanding-style checks always see UNKNOWN.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600053485_9eac280a98.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  /**
   * Shared prefix for the action and broadcast names; the static initializers call it, so it must
   * stay static and must not use instance state.
   */
  public static String getPackagePrefix()
  {
    return "com.weldania.lguipankterbaruofln.Audioplayer_1600053485_9eac280a98.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Saves through a new loader built around the playlist, then broadcasts PLAYLIST_SAVED on
   * success; a null playlist, a null or empty filename, or an IOException sets ERROR_SAVING and
   * sends the error broadcast with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {   
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    
    PlaylistStatus savingStatus = PlaylistStatus.SAVING;
    // SAVING is stored before the write, so isSavingOrExpanding reports the save, and onDestroy
    // does not mark this loader CANCELLED.
    setStatus(savingStatus);
        
    storage = new Playlist.PlaylistLoader(playlist);
    if (storage == null)
      return;
    
      try
      {
        storage.save(this, filename);
        PlaylistStatus savedStatus = PlaylistStatus.SAVED;
        setStatus(savedStatus);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
          e.printStackTrace();
      }
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);   
  }
  
  /**
   * Keeps the field and the stored copy in step; every change of status after construction goes
   * through here.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    writeStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * commit writes synchronously, so the new status is stored before the caller goes on to
   * broadcast.
   */
  private void writeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600053485_9eac280a98.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Error broadcast shared by all actions; the status extra tells which step failed or was
   * cancelled, and the filename and playlistId extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
   static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Like the two checks below, it reads the stored status rather than the instance field, so it
   * reflects the most recent status this service wrote.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);
        
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);
    
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = readStatus(wrapper);
    
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set here, before any onHandleIntent call needs it, because every broadcast in this class
    // goes through broadcastManager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While the status is SAVING, the loader is not marked CANCELLED. In every other status, a
    // running or pending loader is marked CANCELLED. A running or pending expander is cancelled
    // whatever the status.
    if (this.status != PlaylistStatus.SAVING)
      if (this.storage != null)
        if ((this.storage.isRunning()) || (this.storage.isPending())) {
          Playlist.PlaylistLoader.LoaderState cancelledState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          this.storage.state = cancelledState;
        }
    if (this.expander != null)
      if ((this.expander.isRunning()) || (this.expander.isPending())) {
        this.expander.cancel();
      }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Dispatches on the action. Each branch stores a starting status first, so the static checks
    // report the work while it runs. A null intent is ignored.
    String action;
    if (intent != null) {
      action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        // If the intent has no max-age extra, the limit is one day; createLoadIntent passes 0,
        // which turns the age check off.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        
        Playlist playlist;
        
        // A null or empty filename skips the read and sets ERROR_LOADING straight away.
        if ((filename != null) && (!"".equals(filename))) {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel outweighs the result: even a playlist that was read is dropped,
          // currentPlaylist keeps its old value, and the status becomes CANCELLED_LOADING.
          if ((this.cancelled) || ((this.storage != null) && (this.storage.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            PlaylistStatus st = PlaylistStatus.CANCELLED_LOADING;
            setStatus(st);
            
            broadcastError(filename, null);
            
          }
          else if (playlist != null) {
            
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The loaded playlist becomes current before the broadcast goes out, so receivers
              // can fetch it with getCurrentPlaylist.
              setCurrentPlaylist(playlist);
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
          }
          else {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, the
            // last also when the header read failed.
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
          // EXPANDING is stored even when there is no current playlist; that case ends in
          // ERROR_EXPANDING, and the error broadcast carries neither a filename nor an id.
          setStatus(PlaylistStatus.EXPANDING);
          
          Playlist playlist = getCurrentPlaylist();
          if (playlist != null) {
          boolean saveAfterExpanding = false;
          String playlistId = playlist.id;
          
          // The four string-array resource ids default to 0 when they are absent, so the caller
          // must supply all of them for getStringArray to find the arrays.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // The save flag is also read when the filename is null; after the expanded broadcast,
          // savePlaylist then rejects that filename with ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          
          Playlist expandedPlaylist;
          
          // A cancel that arrives before the expansion starts ends the request here, and the error
          // broadcast reports the id of the unexpanded playlist.
          if (this.cancelled) {
            PlaylistStatus playlistStatus = PlaylistStatus.CANCELLED_EXPANDING;
            setStatus(playlistStatus);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander starts from the current playlist's id and title and copies its
              // author, description, image URL and category; only the tracks come from the
              // resource arrays.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null) {
                String[] filesArray = resources.getStringArray(filesResId);
                String[] titlesArray = resources.getStringArray(titlesResId);
                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                
                this.expander.author = playlist.author;
                this.expander.description = playlist.description;
                this.expander.imageUrl = playlist.imageUrl;
                this.expander.category = playlist.category;
                expandedPlaylist = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypes).build();
              } else {
                expandedPlaylist = null;
              }
            } else {
              expandedPlaylist = null;
            }
          } else {
            expandedPlaylist = null;
          }
          
          // The expander can be cancelled from the main thread during addTracks or build; the
          // result is then discarded and CANCELLED_EXPANDING is reported.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            PlaylistStatus playlistStatus = PlaylistStatus.CANCELLED_EXPANDING;
            setStatus(playlistStatus);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            PlaylistStatus playlistStatus = PlaylistStatus.EXPANDED;
            setStatus(playlistStatus);
            AudioService.onPlaylistExpanded(expandedPlaylist);            
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one before its id is broadcast. It is
              // then saved if requested, which moves the status through SAVING to SAVED or
              // ERROR_SAVING.
              Audioplayer_1600053485_9eac280a98_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else {
            PlaylistStatus playlistStatus = PlaylistStatus.ERROR_EXPANDING;
              
            setStatus(playlistStatus);
            broadcastError(null, playlistId);
          }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        } else if (ACTION_SAVE.equals(action)) {
          // savePlaylist sets SAVING again. The playlist saved is whichever one is current, so a
          // save needs an earlier load or expand.
          setStatus(PlaylistStatus.SAVING);
          Playlist playlist = getCurrentPlaylist();
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          savePlaylist(playlist, filename);
        } else {
            // CANCEL and unknown actions do nothing here; a cancel has already been applied in
            // onStartCommand before the intent reaches the queue.
            ACTION_CANCEL.equals(action);
        }
    }   
  }
  
  // cancel is handled here so that work already running on the worker thread can be stopped
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && 
      (ACTION_CANCEL.equals(intent.getAction()))) {
      // The loader and the expander see the cancel through their own state, and the flag covers
      // the checks made between steps; stopSelf then asks for the service to stop, which leads to
      // onDestroy.
      this.cancelled = true;
      if (this.storage != null) {
        Playlist.PlaylistLoader.LoaderState cancelledState = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        this.storage.state = cancelledState;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }

    // The cancel intent is still passed on, so it is queued for onHandleIntent, where it has no
    // effect.
    return super.onStartCommand(intent, flags, startId);
  }
}
