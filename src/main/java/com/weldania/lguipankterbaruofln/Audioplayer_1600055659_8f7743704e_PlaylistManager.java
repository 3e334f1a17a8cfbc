/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * from a file, expands it from string-array resources, or saves it to a file, and reports each
 * result through local broadcasts. Every step goes through setStatus, which keeps the status in a
 * field and also commits its name to private SharedPreferences, so the static readStatus helpers
 * can check progress without a service instance. A loaded or expanded playlist is kept in the
 * static currentPlaylist and attached to AudioService. The store and builder fields hold the job
 * in progress, so a cancel request handled on the main thread in onStartCommand or onDestroy can
 * reach it.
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

public class Audioplayer_1600055659_8f7743704e_PlaylistManager extends IntentService
{
	/**
	 * Loader for the current load or save. It is volatile because onStartCommand and onDestroy
	 * read it on the main thread while onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Expander for the current expand job, shared across threads in the same way as store.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Last status given to setStatus. broadcastError and the NOT_LOADED broadcast copy it into
	 * their intents, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread; onHandleIntent checks it after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it only when they
	 * succeed.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Common prefix of every action and broadcast name below; those constants are built from it
	 * when the class is initialised.
	 */
	public static String getActionPrefix() { return "com.acmeapps.lguipankterbaruofln.Audioplayer_1600055659_8f7743704e.PlaylistManager."; }

	static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.acmeapps.lguipankterbaruofln.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * SharedPreferences file that holds the persisted status under PREF_STATUS.
	 */
	private static final String PREF_FILE_NAME = "com.acmeapps.lguipankterbaruofln.Audioplayer_1600055659_8f7743704e.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public Audioplayer_1600055659_8f7743704e_PlaylistManager()
	{
		super("Audioplayer_1600055659_8f7743704e_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, because every broadcast path uses it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, store holds the save loader and is left as it is; otherwise a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (store != null)
			{
				if (store.isPending() || store.isRunning())
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// The builder is cancelled whatever the status is.
		if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the max age defaults to one day; createLoadIntent passes 0,
			// which turns the age check off.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			// A missing or empty filename fails at once with ERROR_LOADING, before any loader is
			// created.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				playlist = loadPlaylist(filename, maxAge);
				// A cancel can arrive while loadPlaylist runs, so this is checked after it
				// returns, whatever it returned; a cancelled load never sends LOADED. A builder
				// left cancelled by an earlier expand also counts here.
				if (cancelled ||
					(store != null && store.isCancelled()) ||
					(builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast is sent, so a receiver that calls
							// getCurrentPlaylist gets this playlist; the status stays FRESH as
							// loadPlaylist set it.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, the last also when the loader failed.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			return;
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			int filesId = 0;
			int titlesId = 0;
			int descriptionsId = 0;
			int trackTypesId = 0;
			boolean saveAfter = false;

			// Expanding works on the playlist from the last load or expand; without one it fails
			// with ERROR_EXPANDING and sends no id.
			Playlist oldPlaylist = currentPlaylist;
			String playlistId = null;
			String filename = null;
			Playlist newPlaylist = null;

			if (oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else
			{
				playlistId = oldPlaylist.id;
				// Each resource id defaults to 0 when its extra is absent, and each must name a
				// string array for getStringArray below.
				filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding needs the flag and a filename that is not empty; a null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				saveAfter = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else
				{
					if (oldPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander takes only the id and the title, so the directories and
							// the label are copied below to keep them the same as in the old
							// playlist.
							builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (builder != null)
							{
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);

								builder.audioDir = oldPlaylist.audioDir;
								builder.thumbDir = oldPlaylist.thumbDir;
								builder.coverIconDir = oldPlaylist.coverIconDir;
								builder.playlistLabel = oldPlaylist.playlistLabel;

								newPlaylist = builder.buildFromResources(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
				}
			}

			// The builder can be cancelled from the main thread while buildFromResources runs.
			// This is checked before publishing, so a cancelled expand does not replace
			// currentPlaylist.
			if (builder != null && builder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (newPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);

				// The old playlist is detached and the new one attached before it is published.
				AudioService.detachPlaylist(oldPlaylist);
				AudioService.attachPlaylist(newPlaylist);

				if (newPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// The save runs in the same intent, after the EXPANDED broadcast; the status then
				// moves on to SAVING and ends as SAVED or ERROR_SAVING.
				if (saveAfter)
				{
					savePlaylist(newPlaylist, filename);
				}
				return;
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null playlist or filename gives
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. If it is
	 * cancelled, the status is left unchanged; if it failed, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				// The time is taken before open, so the age is measured from the start of the load
				// and not from when the file has been read.
				long now = System.currentTimeMillis();
				store.open(this, filename);
				if (!store.isCancelled())
				{
					if (!store.hasFailed())
					{
						// Example: with the default max age of 86,400,000 ms, a file stamped
						// 90,000,000 ms ago is older than the max age, so it is STALE and null is
						// returned without loading; a file stamped 1,000 ms ahead gives an age of
						// -1,000 and is stale too.
						long age = now - store.timestamp; // Calculate the age of the file
						if (maxAge > 0)
						{
							// A max age of zero or less disables the age check
							if (age < 0 || age > maxAge)
							{
								// The file is older than the max age or dated in the future
								setStatus(PlaylistStatus.STALE);
								return null;
							}
						}

						// Only a fresh load is attached to AudioService, after the status is set
						// to FRESH.
						playlist = store.load(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.attachPlaylist(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, before the
			// intent waits behind the running job, so a cancel reaches store and builder while
			// that job runs. When onHandleIntent later gets the CANCEL intent, it does nothing.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist and replaces store; because the status is SAVING,
			// onDestroy then leaves it alone.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null)
			{
				try
				{
					store.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					error = true;
				}
			}
		}
		else
		{
			error = true;
		}

		// Covers both rejected arguments and an IOException from save.
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The error broadcast carries the current status name plus whichever of the filename and the
	 * id is non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when no status has been saved. valueOf throws IllegalArgumentException if
	 * the stored name no longer matches a PlaylistStatus constant, so renaming constants breaks
	 * saved values.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				String strStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so the value survives the service; for example, it
	 * stays EXPANDING if the process ends in the middle of an expand.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 means a load started with this intent skips the staleness check; the caller
	 * still has to start the service with it.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loaderIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600055659_8f7743704e_PlaylistManager.class);
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
			loaderIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loaderIntent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
}
