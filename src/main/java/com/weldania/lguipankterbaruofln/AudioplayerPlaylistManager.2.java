/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast. Progress is held in a status field and mirrored to shared
 * preferences, so the static helpers can query it from other components without a reference to the
 * service. A successful load or expansion replaces the static shared playlist, which the expand
 * and save requests then read, so one of them must run first. A cancel request is handled in
 * onStartCommand on the main thread. There it sets a flag and cancels the current loader or
 * expander, and the running job checks for this afterwards.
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

public class AudioplayerPlaylistManager
  extends IntentService
{
  /**
   * Static, so it is shared by every instance in the process. EXPAND and SAVE read it, so a LOAD
   * or setSharedPlaylist call has to come before them.
   */
  private static Playlist sharedPlaylist;
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load or save job and cancelled from the main thread, which is why it is
   * volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once set by a cancel, it stays true for the rest of this instance, so every later job in the
   * instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  public AudioplayerPlaylistManager()
  {
    super("Audioplayer_1600055024_f9e145ef20_PlaylistManager");
  }
  
  /**
   * A maximum age of 0 accepts a playlist of any age. An intent that lacks this extra gets the
   * one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
    

    intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Reads the persisted status, so it works from any component whether or not the service is
   * running. It gives UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager", Context.MODE_PRIVATE);
    
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * The returned string is the preferences file name followed by a dot, which is also the start of
   * this service's action and broadcast names.
   */
  public static String getPrefix()
  {
    return "com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager.";
  }
  
  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }
  
  /**
   * Returns null unless the file loads, is neither cancelled nor failed, and is young enough. The
   * reason is left in status: STALE, NOT_FOUND or ERROR_LOADING, also when the loader failed
   * without throwing, or still LOADING when it was cancelled.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try
      {
        // The time is taken before loading, so how long the load itself takes does not add to the
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        

        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          long timestamp = loader.timestamp;
          // Example: with a one-day maximum (86,400,000 ms) and a file stamped two hours ago, the
          // age is 7,200,000 and the playlist is accepted. A timestamp in the future gives a
          // negative age, which is STALE whenever the maximum is positive.
          long age = now - timestamp;
          
          // A non-positive maximum age accepts a playlist of any age
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService hears about the playlist here, before onHandleIntent stores it as the
            // shared playlist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed())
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
   * Ends in SAVED plus a saved broadcast, or in ERROR_SAVING plus an error broadcast. The error
   * path is taken for a null playlist, a null or empty file name, or an IOException from the
   * write.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, filename);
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
   * Uses commit, which writes synchronously, so readStatus in another component sees the new value
   * as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    storeStatus("STATUS", newStatus);
  }
  
  /**
   * Sends the current status name, so receivers can tell which failure occurred. The file name and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(String urlOrFilename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", status.name());
    if (urlOrFilename != null) {
      intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", urlOrFilename);
    }
    if (playlistId != null) {
      intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }
  
  /**
   * This and the two helpers below go by the last stored status, which remains until setStatus
   * writes again, even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  private void storeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager", Context.MODE_PRIVATE);
    
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every result path broadcasts through this manager, and onCreate runs before any intent is
    // handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // During a save the loader is left running so that a write in progress is not abandoned. A
    // running expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && ((loader.isStarted()) || (loader.isRunning()))) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && ((expander.isStarted()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the file name is checked, so status readers see the request as
        // in progress from the start.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
        
        // Defaults to one day when the extra is missing, whereas createLoadIntent passes 0.
        long maxAgeMillis = intent.getLongExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else
          {
            // The expander check below can also catch a cancellation left from an earlier EXPAND
            // job in this instance, because the field keeps its last value.
            if ((loader != null) && (loader.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(fileName, null); return;
            }
            if ((expander != null) && (expander.isCancelled()))
            {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(fileName, null); return;
            }
            // When no playlist came back, status holds the reason set by loadPlaylist: STALE,
            // NOT_FOUND, ERROR_LOADING, or still LOADING.
            if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
              // The shared playlist is replaced before the broadcast, so a receiver calling
              // getSharedPlaylist gets the new one.
              sharedPlaylist = playlist;
              loadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            } else {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", status.name());
              notLoadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", fileName);
              broadcastManager.sendBroadcast(notLoadedIntent);
            }
          }
        }
      }
      else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = sharedPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          
          // Each of the four ids names a string-array resource, and a missing extra gives 0.
          int filesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID", 0);
          
          int titlesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID", 0);
          
          int descriptionsResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          
          int trackTypesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          String fileName = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
          
          // Saving needs the flag and a file name that is not empty. A null name passes this test,
          // and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          


          Playlist expandedPlaylist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id); return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                
                expander.description = playlist.description;
                expander.category = playlist.category;
                expander.author = playlist.author;
                expander.coverImage = playlist.coverImage;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel that arrives during expansion discards the built playlist even if the build
          // succeeded.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId); return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            sharedPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(expandedIntent);
            // The save runs inside the same job, so the status moves from EXPANDED to SAVING and
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
        // A null shared playlist, which is the case when nothing has been loaded or expanded,
        // leads to ERROR_SAVING.
        savePlaylist(sharedPlaylist, filename);
      }
      else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread as the intent arrives, so a cancel can reach a job
    // that is already running on the worker thread. stopSelf then stops the service without
    // waiting for queued intents.
    if ((intent != null) && 
      ("com.weldania.lguipankterbaruofln.Audioplayer_1600055024_f9e145ef20.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued here, and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
