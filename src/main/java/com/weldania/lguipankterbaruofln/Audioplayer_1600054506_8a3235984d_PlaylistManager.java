/*
 * Runs playlist work on a background worker thread: LOAD reads a playlist file, EXPAND builds a
 * larger playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file. Each step stores its status in a field and in SharedPreferences, and reports
 * its outcome to in-process receivers through LocalBroadcastManager. The result of a load or
 * expand is kept in a static field that the static accessors share with other components. A CANCEL
 * action is caught in onStartCommand on the main thread, where it sets a flag and cancels the live
 * loader or expander that the worker thread checks after each step.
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

public class Audioplayer_1600054506_8a3235984d_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service instance. Successful loads and expands replace it, and
   * SAVE writes whatever it holds.
   */
  private static Playlist currentPlaylist;
  /**
   * The fields marked volatile are written by onStartCommand and onDestroy on the main thread and
   * read by onHandleIntent on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Broadcasts copy this value into their STATUS extra, so it must be set before each broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1600054506_8a3235984d_PlaylistManager()
  {
    super("Audioplayer_1600054506_8a3235984d_PlaylistManager");
  }

  /**
   * A max age of 0 tells loadPlaylist to accept a file of any age. Without the extra,
   * onHandleIntent would fall back to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager.action.LOAD", null, context, Audioplayer_1600054506_8a3235984d_PlaylistManager.class);
    intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader reports
   * cancelled or failed after open. A failure sets ERROR_LOADING; on a cancel no status is set
   * here, so it stays LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // The loader is stored in the field before open, so a CANCEL arriving during the read can
    // reach it through onStartCommand.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before open, so slow I/O does not add to the measured age.
        long now = System.currentTimeMillis();
        this.loader.open(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // For example, with a limit of 86,400,000 ms (one day) and a file stamped 90,000,000 ms
          // before now, the age exceeds the limit and the result is STALE. A timestamp later than
          // now gives a negative age, which is also STALE.
          long age = now - this.loader.timestamp;
          // a limit of zero or less accepts a file of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException notFoundException)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Only the catch blocks reach this point, because every path through the try returns.
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when STATUS has never been stored. A stored name that matches no constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getPrefix()
  {
    return "com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = readStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method needs this manager. onCreate runs before any intent is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is left alone while SAVING, because savePlaylist reuses the loader field to
    // write, and that write should not be marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.hook = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked after loadPlaylist returns and wins over a playlist that was
      // already read. In that case the status becomes CANCELLED_LOADING and only an error is
      // broadcast.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static playlist is replaced before the broadcast, so receivers that call
          // getCurrentPlaylist see the new one.
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING, the last
      // also when the loader failed without an exception.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      notLoadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist. With nothing
      // loaded, it ends in ERROR_EXPANDING.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      boolean saveAfterExpanding = false;
      int filesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME");
      // A null file name passes this test. savePlaylist then rejects it and sets ERROR_SAVING
      // after EXPANDED.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expander is stored in the field before the arrays are read, so onStartCommand or
          // onDestroy can cancel it while it builds.
          this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander playlistExpander = this.expander;
            // The source playlist's metadata is copied onto the expander, so the built playlist
            // keeps the same id, name, author and timestamps.
            playlistExpander.description = sourcePlaylist.description;
            playlistExpander.created = sourcePlaylist.created;
            playlistExpander.author = sourcePlaylist.author;
            playlistExpander.modified = sourcePlaylist.modified;
            expandedPlaylist = playlistExpander.withTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after build, so a cancel during build discards the result and broadcasts an error
      // with the old playlist id.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        // EXPANDED is stored before any save. An optional save then moves the status on to SAVING
        // and then SAVED or ERROR_SAVING.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, fileName);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever currentPlaylist holds. With no playlist or no file name, savePlaylist
      // reports ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME"));
    }
    else
    {
      // cancelling is handled in onStartCommand
      "com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  /**
   * Wraps the playlist in a loader and writes it. A null playlist, a null or empty name, or an
   * IOException all lead to ERROR_SAVING and an error broadcast carrying the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Reusing the loader field keeps the saving loader out of onDestroy's cancel path, because
      // that path skips the loader while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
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
   * Both copies are updated together. The field feeds broadcasts, and the stored value feeds the
   * static readers in other components.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    saveStatus("STATUS", playlistStatus);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // IntentService queues intents for one worker thread, so a CANCEL handled there would wait
    // behind the work it means to stop. Here it acts at once on the main thread, and it is still
    // passed to super, which queues it for onHandleIntent.
    if ((intent != null) && ("com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.hook = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The STATUS extra comes from the field, so each caller sets the status before calling this.
    intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.weldania.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.weldania.lguipankterbaruofln.Audioplayer_1600054506_8a3235984d.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so a readStatus call made right after setStatus returns
        // sees the new value.
        editor.commit();
      }
    }
  }
}
