/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * cancel request is acted on earlier, in onStartCommand on the main thread, so it can flag work
 * already in progress. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static helpers without binding to
 * the service. The loaded or expanded playlist lives in a static field shared across the process,
 * and each outcome is announced by a local broadcast carrying the file name, playlist id or
 * status. Expanding and saving act on whatever that static field holds, so a load or
 * setCurrentPlaylist must come first.
 */
package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600055783_d6f762a99c_PlaylistManager extends IntentService
{
  /**
   * Process-wide playlist shared by all instances; written after a successful load or expansion
   * and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Written as each step proceeds and read by onDestroy and broadcastError; volatile so the main
   * thread sees the worker's latest value without locking.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set on the main thread by a CANCEL request and checked by the worker after loading and before
   * expanding; nothing in this class clears it, so it stays set for the life of this service
   * instance.
   */
  private volatile boolean cancelled;

  /**
   * Created in onCreate, which Android runs before any intent reaches this service; every
   * broadcast goes through it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  /**
   * Replaced on every load and save, and kept in a field so a cancel on the main thread or
   * onDestroy can reach the running operation.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Set only while handling EXPAND, and also reached from the main thread to cancel.
   */
  private volatile Playlist.PlaylistExpander expander;

  public Audioplayer_1600055783_d6f762a99c_PlaylistManager()
  {
    super("Audioplayer_1600055783_d6f762a99c_PlaylistManager");
  }

  /**
   * Common start of the action and broadcast names this service uses.
   */
  public static String getActionPrefix()
  {
    return "com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager.";
  }

  /**
   * Builds a LOAD request; the max age of 0 turns the staleness check off, whereas an intent
   * without that extra falls back to one day.
   */
  static Intent createLoadIntent(Context context, String str)
  {
    Intent intent = new Intent("com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager.action.LOAD", null, context, Audioplayer_1600055783_d6f762a99c_PlaylistManager.class);
    intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", str);
    intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the playlist is stale, the file is missing, an IOException occurs, or the
   * loader was cancelled or reported an error. An error sets ERROR_LOADING; on a cancel the status
   * is left as whatever the caller set, normally LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      try
      {
        // The time is taken before loading, so a slow read does not add to the measured age.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if ((!loader.isCancelled()) && (!loader.hasError()))
        {
          // Example: with maxAge one day (86,400,000 ms) and a timestamp 25 hours before now, age
          // is 90,000,000, so the playlist is rejected as STALE.
          long age = now - loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before this method returns, so it sees the playlist ahead of the
          // PLAYLIST_LOADED broadcast sent by onHandleIntent.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.hasError())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException fileNotFoundException)
      {
        // A missing file gets its own status, so receivers can tell it apart from a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Saves through a PlaylistLoader built around the playlist; a null playlist, a null or empty
   * file name, or an IOException each end in ERROR_SAVING and an error broadcast, while success
   * sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        // Returning here skips the error path below.
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Every status change goes through here, so the field and the stored copy stay in step.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    putStatus("STATUS", newStatus);
  }

  private void putStatus(String key, PlaylistStatus value)
  {
    // commit blocks until the write finishes; this runs on the worker thread, so the main thread
    // is not held up.
    SharedPreferences sharedPreferences = getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        // The enum name is stored so getStatus can turn it back into the constant with valueOf.
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the persisted status, so it works from any component with a Context, even after the
   * service has stopped; with nothing stored yet it returns UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * The current status name is always added so receivers learn which step failed; the file name
   * and playlist id are added only when they are known.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Lets other classes seed the playlist that EXPAND and SAVE act on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Based on the stored status, so the answer reflects the last recorded step even when no request
   * is running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running loader is told to cancel unless the status is SAVING, so a save in progress is
    // left to finish; the expander is cancelled either way.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isStarted()) || (loader.isRunning())))
    {
      loader.operation = Playlist.PlaylistLoader.PlaylistLoaderOperation.CANCEL;
    }
    if ((expander != null) && ((expander.isStarted()) || (expander.isRunning())))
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
      String action = intent.getAction();
      if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is recorded first so pollers see it while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
        // Falls back to one day when the extra is missing; createLoadIntent always passes 0.
        long maxAge = intent.getLongExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
          // Cancellation wins over the result: even a fully loaded playlist is dropped, and
          // CANCELLED_LOADING is broadcast if a cancel arrived meanwhile.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (loadedPlaylist != null)
          {
            if (loadedPlaylist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static field is updated before the broadcast so receivers calling
              // getCurrentPlaylist get the new playlist.
              currentPlaylist = loadedPlaylist;
              loadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              broadcaster.sendBroadcast(loadedIntent);
            }
          }
          else
          {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING, the last also when the loader
            // itself reported an error.
            notLoadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(notLoadedIntent);
          }
        }
      }
      else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist held from an earlier load or setCurrentPlaylist; without
        // one the result is ERROR_EXPANDING with no id.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveAfterExpanding = false;
          // Each of these four ids must name a string array resource; 0, used when an extra is
          // missing, names none, and getStringArray then throws.
          int filesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
          // A save after expansion is requested only when the flag is set and the name is not
          // empty; a null name passes this test, and savePlaylist then rejects it with
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // A cancel that arrived before this point stops the request before anything is built.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander receives the id and name here; author, description, genre and image
              // URL are copied onto it below so the expanded playlist keeps the same details.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.author = playlist.author;
                playlistExpander.description = playlist.description;
                playlistExpander.genre = playlist.genre;
                playlistExpander.imageUrl = playlist.imageUrl;
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel during addTracks is checked before the result, so a playlist that was built
          // is discarded in that case.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast, and the static playlist is replaced only
            // after that call.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcaster.sendBroadcast(expandedIntent);
            }
            // The save uses the file name from the EXPAND intent and runs on this same worker
            // thread, so the status moves on to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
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
      else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVING is set here even when savePlaylist rejects the input at once and moves to
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker, so a
    // cancel is acted on here instead of waiting behind the running request.
    if ((intent != null) && ("com.weldania.lguipankterbaruofln.Audioplayer_1600055783_d6f762a99c.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null)
        loader.operation = Playlist.PlaylistLoader.PlaylistLoaderOperation.CANCEL;
      if (expander != null)
        expander.cancel();
      // Stopping the service leads to onDestroy, which repeats the cancel signals for anything
      // still started or running.
      stopSelf();
    }
    // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with it
    // when its turn comes.
    return super.onStartCommand(intent, flags, startId);
  }
}
