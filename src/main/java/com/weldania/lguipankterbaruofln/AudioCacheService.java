package com.weldania.lguipankterbaruofln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the cache map for the current file in memory and manages the
 * loading, saving and downloading of the cached files.
 * While downloads are in progress the service runs in the foreground.
 */
public class AudioCacheService extends Service implements CacheListener {
    /***********************************************************************
     * Static loaded cache map
     ***********************************************************************/

    private static Map<String, AudioCacheMap> sCacheMaps;

    /***********************************************************************
     * Storage of the loaded cache maps shared with the loader and saver
     ***********************************************************************/

    public static void putCacheMap(final String filename, final AudioCacheMap cacheMap) {
        // Null or empty names are ignored, so no entry is ever keyed by an empty name.
        if (filename != null && filename.length() > 0) {
            // Create cache map array if necessary
            if (sCacheMaps == null) {
                // Created on first put; until then getCacheMap returns null for every name.
                sCacheMaps = new ConcurrentHashMap<>();
            }

            // Overwrite old cache map if present
            if (sCacheMaps != null) {
                // ConcurrentHashMap rejects null values, so a null map removes the entry instead
                // of storing it.
                if (cacheMap != null) {
                    sCacheMaps.put(filename, cacheMap);
                } else {
                    // Or remove invalid cache map
                    sCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was stored, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        // If cache map is loaded return it
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0) {
            // Check the loaded cache map
            if (sCacheMaps != null) {
                cacheMap = sCacheMaps.get(filename);
            }
        }

        return cacheMap;
    }

    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            // Store the not found marker
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    // The key is "notfound_" plus the file name and is read back by loadAndMerge.
                    // Nothing in this class clears it, so that file is never loaded for merging
                    // again.
                    edit.putBoolean("notfound_" + filename, true);
                    // apply writes to disk in the background, but getBoolean on the same
                    // preferences sees the value at once.
                    edit.apply();
                }
            }
        }
    }

    /***********************************************************************
     * Cache map and file download service
     ***********************************************************************/

    // Intent actions
    static final String ACTION_START = "com.weldania.lguipankterbaruofln.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE = "com.weldania.lguipankterbaruofln.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.weldania.lguipankterbaruofln.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM = "com.weldania.lguipankterbaruofln.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "com.weldania.lguipankterbaruofln.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.weldania.lguipankterbaruofln.AudioCache.action.DELETE";

    // Notification channel of the download notification
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

    // Default maximum cache size
    static final int DEFAULT_SIZE = 1024;

    private CacheListener.StatusListener statusListener;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private String currentFileName = "";
    private String savingFileName;
    private String loadingFileName;
    private String pendingLoadFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private Set<String> pendingDownloads;
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;

    private int foregroundCount;

    private void showForegroundNotification(final Notification notification) {
        // Each shown download raises the count. decrementForeground ends the foreground state only
        // when the count falls back to 0.
        foregroundCount += 1;
        // All downloads share one notification id. Each call replaces the single foreground
        // notification, and PROGRESS updates sent through notify land in the same one.
        startForeground(R.id.audio_download_notification, notification);
    }

    // Default cache size
    static int defaultCacheSize() {
        return DEFAULT_SIZE;
    }

    /**
     * Takes the part after the last '/', or after the last '\\' only when the path has no '/'.
     * "a/b/c.mp3" gives "c.mp3", "a\\c.mp3" gives "c.mp3", "c.mp3" stays as it is, and null gives
     * "".
     */
    private static String fileNameOf(final String path) {
        String filename = path;
        if (filename == null) {
            filename = "";
        } else {
            // Extract file from path
            int fileStart = path.lastIndexOf('/');
            if (fileStart < 0) fileStart = path.lastIndexOf('\\');
            if (fileStart >= 0) filename = path.substring(fileStart + 1);
        }
        return filename;
    }

    /**
     * StatusListener handles item status changes
     */
    private CacheListener.StatusListener statusChangeListener = new CacheListener.StatusListener() {
        // Any item status change marks the cache as changed, so the next saveIfChanged writes it
        // out. The broadcast goes out before the external listener is called.
        @Override
        public void onStatusChanged(final String filename, final CacheItem.Status status) {
            // Mark the cache state as changed and send the broadcast
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(status, filename);

            // Notify the listener if set
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * DeleteListener handles file deletions
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(final String filename, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map built at construction has only the delete listener; onCreate attaches the status
     * listener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_SIZE, deleteListener);

    /***********************************************************************
     * Current file cache, and file load and save service management functions
     ***********************************************************************/

    // Start a load operation for the file name
    final void startLoad(final String filename) {
        // Asking again for a file that is already loading starts nothing. loadingFileName is
        // cleared again by the loader's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast for
        // that name.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.weldania.lguipankterbaruofln.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);

            // The pending load for this name is now under way. Clearing it keeps the saver
            // receiver from starting it a second time.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    // Start a save operation for the file name and map
    private void startSave(final String filename, final AudioCacheMap cacheToSave) {
        // Skipped for a null or empty name, for a missing map, or for a name whose save is still
        // in flight. savingFileName is reset when the saver reports SAVED, CANCELLED or ERROR.
        if (filename != null && filename.length() > 0 && cacheToSave != null && !filename.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);

            // Store the cache map then save it
            putCacheMap(filename, cacheToSave);
            // The map goes into the shared store under this name before the saver starts. The
            // intent carries only the name, not the map.
            intent.putExtra("com.weldania.lguipankterbaruofln.extra.FILENAME", filename);
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            // ContextCompat.startForegroundService uses startForegroundService on Android 8 and
            // later, where the started service must call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /***********************************************************************
     * Private helpers
     ***********************************************************************/

    // Set the current filename and cache map without saving it.
    // If a cache map for the filename is already loaded it becomes the current cache map,
    // otherwise an empty map is used and the file is loaded
    private void setCurrentFile(final String filename, final boolean newerWins) {
        // Get the loaded cache map for the filename
        final AudioCacheMap cacheMap = getCacheMap(filename);
        // With no loaded map, a fresh empty one becomes current at once and is registered under
        // the name. Changes made before the load ends stay in this map, and the LOADED handler
        // merges them into whatever different map is then stored under the name.
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(DEFAULT_SIZE, deleteListener);
            this.cacheMap.statusListener = statusChangeListener;
            putCacheMap(filename, this.cacheMap);
            startLoad(filename);
        } else {
            // Set the listeners
            cacheMap.deleteListener = deleteListener;
            // A stored map may have had its listeners cleared in onDestroy, so they are attached
            // again before it becomes current.
            cacheMap.statusListener = statusChangeListener;

            // If newer wins, then the previous current map is merged into the loaded cache map
            if (newerWins && this.cacheMap != null && cacheMap != this.cacheMap) {
                // With newerWins, the map that was current is merged into the stored one. Without
                // it, the previous map simply stops being current, which switchToFile only does
                // after storing and saving it.
                cacheMap.merge(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        currentFileName = filename;
    }

    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /***********************************************************************
     * Global broadcasts
     ***********************************************************************/

    private void broadcastAlreadyInCache(final String fromUrl, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI", fromUrl);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean isChangedSinceSave() {
        // Both times come from System.currentTimeMillis. Equal values count as unchanged, as do
        // two zeros before any change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so PROGRESS updates keep the title and icon. setOnlyAlertOnce stops
     * each update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**************************************************************************
     * Pending download management
     **************************************************************************/

    private void addPending(final String fromUri) {
        // The set exists only while something is pending and is dropped when the last entry
        // leaves. isPending treats a missing set as empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    private void removePending(final String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void decrementForeground() {
        foregroundCount -= 1;
        // Clamped to 0 so surplus end broadcasts cannot leave a negative count. A negative count
        // would end the foreground state while later downloads still run.
        if (foregroundCount <= 0) {
            // Force foregroundCount 0 in case someone messed up
            foregroundCount = 0;
            // The cache is saved once the downloads have drained, before the foreground state
            // ends. stopForeground(true) also removes the notification.
            saveIfChanged();
            stopForeground(true);
        }
    }

    /***********************************************************************
     * AudioCacheSaverReceiver
     * Receive AudioCacheSaver broadcasts of saved and saving cancelled or errors
     ***********************************************************************/
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.weldania.lguipankterbaruofln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Mark the cache state as saved at this point in time and send the broadcast
                final String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FILENAME");
                // Broadcasts for any name other than the save in flight are ignored, so a late
                // result from an earlier save cannot clear the state of the current one.
                if (filename != null && filename.equals(savingFileName)) {
                    // The save time is when the save started, so a change made while it was in
                    // flight still counts as unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";

                    // Execute any pending loading operation now that we finished saving
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // A load held back during the save starts once the save ends, whether it
                        // succeeded, was cancelled or failed.
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.weldania.lguipankterbaruofln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Send broadcast then clear the current state
                    broadcastCancelled(filename);
                    savingFileName = "";

                    // Execute any pending loading operation now that we finished saving
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.weldania.lguipankterbaruofln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Send broadcast then clear the current state
                    broadcastErrorMessage();
                    savingFileName = "";

                    // Execute any pending loading operation now that we finished saving
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /***********************************************************************
     * AudioCacheLoaderReceiver
     * Receive AudioCacheLoader broadcasts of loaded and cancelled or error
     ***********************************************************************/
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.weldania.lguipankterbaruofln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FILENAME");
                // Plain loads are applied only while their file is still current; otherwise the
                // result is dropped.
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE marks loads started by loadAndMerge. Their result is merged
                    // into the current cache instead of replacing it.
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.weldania.lguipankterbaruofln.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Load the from cache map into the current cache
                        if (mergeAndDelete(filename)) {
                            // The merged result counts as a change, so it is saved under the
                            // current name. A merge refused by mergeAndDelete sends no broadcast.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Loading current file
                        if (filename.equals(currentFileName)) {
                            // Make the loaded cache map the current cache map and merge in anything that happened while loading
                            setCurrentFile(filename, true);

                            // Not pending because just loaded
                            if (filename.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }

                            // Mark the cache state as changed and send the broadcast
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after setCurrentFile. If no map is stored under the
                            // name yet, the startLoad call inside setCurrentFile sees the load as
                            // still running and starts no other.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.weldania.lguipankterbaruofln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // Send broadcast then clear the current state
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.weldania.lguipankterbaruofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.weldania.lguipankterbaruofln.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A file found missing during a merge is marked, so loadAndMerge never asks
                    // for it again.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // Loading current file so clear the loading file name
                    if (filename != null && filename.equals(loadingFileName)) {
                        // Cache load error
                        broadcastErrorMessage();
                        loadingFileName = "";
                    }
                }
            } else if ("com.weldania.lguipankterbaruofln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.weldania.lguipankterbaruofln.extra.MERGE_AND_DELETE", false);
                // Load errors during a merge are ignored and leave no marker, so a later
                // loadAndMerge tries that file again.
                if (!mergeAndDelete) {
                    // Loading current file so clear the loading file name
                    if (filename != null && filename.equals(loadingFileName)) {
                        // Cache load error
                        broadcastErrorMessage();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /***********************************************************************
     * Merge specified cache named map into the current one
     ***********************************************************************/
    private boolean mergeAndDelete(final String fromCache) {
        // Returns false, changing nothing, for a null or empty name, for the current file's name,
        // or for a name with no loaded map.
        boolean success = false;
        if (fromCache != null && fromCache.length() > 0 && !fromCache.equals(currentFileName)) {
            final AudioCacheMap fromCacheMap = getCacheMap(fromCache);
            if (fromCacheMap != null) {
                // Set the delete and status listener
                fromCacheMap.deleteListener = deleteListener;
                fromCacheMap.statusListener = statusChangeListener;

                // Merge from cache into current cache if its not what we have
                if (fromCacheMap != cacheMap && cacheMap != null) {
                    // The current map is merged into the loaded one, and the loaded one then
                    // becomes current under the current name. The other file's content thus
                    // moves into this file.
                    fromCacheMap.merge(cacheMap);
                }

                // Replace our dangling cache map with the merged one
                cacheMap = fromCacheMap;

                // Store the merged map under the current file name
                putCacheMap(currentFileName, cacheMap);

                // Delete the backing store file as well
                final File file = getFileStreamPath(fromCache);
                final String path = file.getAbsolutePath();
                // The deletion result is ignored. The not found marker below keeps the file from
                // being loaded again either way.
                if (file.exists()) {
                    // Delete the file async
                    new FileDeleteTask(deleted -> {
                        // Nothing to do
                    }).execute(path);
                }

                // Store the not found marker
                markNotFound(this, fromCache);

                // Remove map from static map
                if (fromCache != null && fromCache.length() > 0) {
                    if (sCacheMaps != null) {
                        // Dropped from the shared store, so the merged map lives on only under the
                        // current name.
                        sCacheMaps.remove(fromCache);
                    }
                }

                // Mark as success
                success = true;
            }
        }
        return success;
    }

    /***********************************************************************
     * Start the worker to set downloaded in the cache of another file
     ***********************************************************************/
    private void startSetDownloaded(final String filename, final String fromUri, final String toPath, final Intent template) {
        // All three values must be non-empty, or nothing is started.
        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            // Set up the intent
            final Intent intent = new Intent("com.weldania.lguipankterbaruofln.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                    AudioCacheUpdater.class);

            // Copy the autoplay information into the updater intent
            if (template != null) {
                // Template extras go in first, so the three values set below overwrite any extras
                // of the same name from the template.
                intent.putExtras(template.getExtras());
            }

            // Add required values
            intent.putExtra("com.weldania.lguipankterbaruofln.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.weldania.lguipankterbaruofln.extra.KEY", fromUri);
            intent.putExtra("com.weldania.lguipankterbaruofln.extra.PATH", toPath);

            // Queue the update work
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /***********************************************************************
     * AudioCacheUpdaterReceiver
     * Receive AudioCacheUpdater broadcasts of saved and cancelled or error
     ***********************************************************************/
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.weldania.lguipankterbaruofln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Item was saved, invoke the pending item with the key
                final String key = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.KEY");
                // DOWNLOADED is broadcast for every saved key. foregroundCount is lowered only if
                // the key was still pending here.
                if (key != null && key.length() > 0) {
                    // Get the path of the file that was saved
                    final String path = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.PATH");

                    // Invoke the autoplay intent
                    final boolean autoplay = intent.getBooleanExtra("com.weldania.lguipankterbaruofln.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.weldania.lguipankterbaruofln.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as done.
                                pendingIntent.send();
                            } catch (final PendingIntent.CanceledException e) {
                                // Nothing required
                            }
                        }
                    }

                    // Remove the download that just finished saving and has succeeded
                    if (isPending(key)) {
                        // Remove from queued to download
                        removePending(key);

                        // Send broadcasts
                        broadcastDownloaded(key, path);

                        // Notification and foreground
                        decrementForeground();
                    } else {
                        // Send broadcast
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.weldania.lguipankterbaruofln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Remove the item that was cancelled and finish
                    if (isPending(key)) {
                        // Remove from queued to download
                        removePending(key);

                        // Notification and foreground
                        decrementForeground();
                    }
                }
            } else if ("com.weldania.lguipankterbaruofln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Remove the item that failed and finish
                    if (isPending(key)) {
                        // Remove from queued to download
                        removePending(key);

                        // Notification and foreground
                        decrementForeground();
                    }
                }
            }
        }
    }

    /***********************************************************************
     * Check whether a download is pending
     ***********************************************************************/
    final boolean isPending(final String fromUri) {
        // False for a null URL or when nothing is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    // Start a save operation for the file name with the current cache map
    private void saveCache(final String saveFileName) {
        // Always saves the map that is current now, whatever name it is saved under.
        startSave(saveFileName, cacheMap);
    }

    /***********************************************************************
     * CacheListener methods delegated to cacheMap
     ***********************************************************************/

    /**
     * Update a cache item status
     * @param filename            filename of the item status changed
     * @param status              new status
     */
    @Override
    public final void setStatus(final String filename, final CacheItem.Status status) {
        // These delegating methods do nothing, or return "", false or CacheItem.empty(), when
        // cacheMap is null, as it is after onDestroy.
        if (cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    /**
     * Update the downloaded flag of a cached file
     * @param filename            filename of the cached item
     * @param downloaded          true if the file is downloaded
     */
    @Override
    public final void setDownloaded(final String filename, final boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(filename, downloaded);
        }
    }

    /**
     * Update the timestamp of a cached file
     * @param filename            filename of the file to touch
     * @param timestamp           the new timestamp for the file
     */
    @Override
    public final void setTimestamp(final String filename, final int timestamp) {
        if (cacheMap != null) {
            cacheMap.setTimestamp(filename, timestamp);
        }
    }

    /**
     * Update the timestamp and status of a cached file
     * @param filename            filename of the file to modify
     * @param timestamp           the new timestamp for the file
     * @param status              the new status for the file
     */
    @Override
    public final void setTimestampAndStatus(final String filename, final int timestamp, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setTimestampAndStatus(filename, timestamp, status);
        }
    }

    /**
     * Get the path of the cached file in our backing store
     * @param file             The file to get the path for
     * @return The file backing store path
     */
    @Override
    public final String getPath(final String file) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(file);
        }
        return path;
    }

    /**
     * Get the file name for the cached item
     * @param file             The item to get the file name for
     * @return The file name
     */
    @Override
    public final String getFileName(final String file) {
        String basename = "";
        if (cacheMap != null) {
            basename = cacheMap.getFileName(file);
        }
        return basename;
    }

    /**
     * Check whether the item is downloaded
     * @return true if the item is downloaded
     */
    @Override
    public final boolean isDownloaded(final String filename) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isDownloaded(filename);
        }
        return result;
    }

    /**
     * Get the cache directory associated with this cacheMap AudioCacheMap
     * @return the cache directory
     */
    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * Get the cache item by filename
     * @param filename            the cacheable entity filename
     * @return the cache item
     */
    @Override
    public final CacheItem getItem(final String filename) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(filename);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Check whether the current cache contains the item
     * @param filename            the file name to look for
     * @return true if the item is in the current cache, false otherwise
     */
    @Override
    public final boolean containsItem(final String filename) {
        boolean success = false;
        if (cacheMap != null) {
            success = cacheMap.contains(filename);
        }
        return success;
    }

    /**
     * Delete the downloaded file associated with the cache entry
     * @param fromUrl             The cached entity filename
     * @return True if the item is downloaded and the delete was handled otherwise false
     */
    public final boolean deleteDownload(final String fromUrl) {
        // Don't do anything if network service not available
        boolean success = false;
        // Needs a connection and a downloaded flag. Returns true even when no path is stored or
        // the file is already gone.
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0 && ConnectivityUtils.isConnected()
                && cacheMap.isDownloaded(fromUrl)) {
            // Delete the file if it exists
            final String toPath = cacheMap.getPath(fromUrl);
            if (toPath != null && toPath.length() > 0) {
                // Verify the file exists before sending delete request
                final File file = new File(toPath);
                // A missing file is only marked not downloaded and set READY, with no DELETED
                // broadcast.
                if (file.exists()) {
                    // Delete the file on the FileDeleteTask thread
                    // A DELETED broadcast will be sent if the file was deleted
                    final FileDeleteTask.DeleteCallback deleteCallback = deleted -> {
                        // The item is marked not downloaded and set READY only once FileDeleteTask
                        // reports that the file was deleted.
                        if (deleted) {
                            // No longer downloaded
                            cacheMap.setDownloaded(fromUrl, false);

                            // Set status to READY
                            cacheMap.setStatus(fromUrl, CacheItem.Status.READY);

                            // Send broadcast
                            broadcastDeleted(fromUrl, toPath);
                        } else {
                            // Send broadcast
                            broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, toPath));
                        }
                    };

                    // Send the delete request
                    new FileDeleteTask(deleteCallback).execute(toPath);
                } else {
                    // No longer downloaded
                    cacheMap.setDownloaded(fromUrl, false);

                    // Set status to READY
                    cacheMap.setStatus(fromUrl, CacheItem.Status.READY);
                }
            }
            success = true;
        }
        return success;
    }

    /**
     * Download the file associated with the cache entry
     * @param fromUrl             the download url of the cached entity
     * @return True if the file is already in the cache or the request is queued otherwise false
     */
    @Override
    public final boolean download(final String fromUrl) {
        // Plain requests neither overwrite nor autoplay.
        return download(fromUrl, false, false, null);
    }

    /**
     * Cancel the download associated with the cache entry
     * @param fromUrl             The cached entity filename
     */
    @Override
    public final void cancelDownload(final String fromUrl) {
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            // Cancel the download only if already queued or downloading status
            final CacheItem.Status status = cacheMap.getStatus(fromUrl);
            // Items in any other status get no cancel request. The downloader's CANCELLED
            // broadcast then updates the status and the foreground count.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // The cancel carries the time it was asked for and the current file name, as
                // download requests do.
                final long now = System.currentTimeMillis();
                final Intent intent = new Intent("com.weldania.lguipankterbaruofln.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI", fromUrl);
                intent.putExtra("com.weldania.lguipankterbaruofln.extra.TIMESTAMP", now);
                intent.putExtra("com.weldania.lguipankterbaruofln.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Load the cache of another file and merge it into the current cache,
     * unless that file was already found missing
     * @param filename            the cache file to merge
     */
    public final void loadAndMerge(final String filename) {
        // filename must be non-null. An empty name, the current file, or a file marked not found
        // is skipped.
        if (filename.length() > 0) {
            boolean notFound = false;
            final SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.weldania.lguipankterbaruofln.extra.FILENAME", filename);
                // MERGE_AND_DELETE makes the loader receiver merge the result into the current
                // cache through mergeAndDelete, which also deletes that file.
                intent.putExtra("com.weldania.lguipankterbaruofln.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Make the cache of the file the current cache, saving the previous one first
     * @param filename            the cache file to switch to
     */
    public final void switchToFile(final String filename) {
        // filename must be non-null.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Switching to the current file changes nothing and saves nothing.
                if (filename.equals(currentFileName)) {
                    return;
                }
                // With no previous name, the map in use has no file of its own, so it is merged
                // into the new file's map instead of being saved.
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // No previous file so merge the current map into the new one
                    setCurrentFile(filename, true);
                    return;
                }
                // The previous map is stored and saved under its own name before the switch, so it
                // stays in the shared store after it stops being current.
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Also reached when cacheMap is null, in which case nothing is saved first.
            setCurrentFile(filename, false);
        }
    }

    /***********************************************************************
     * Broadcasts
     ***********************************************************************/

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI", fromUri);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI", fromUri);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI", fromUri);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(final CacheItem.Status status, final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status must be non-null.
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.STATUS", status.name());
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage() {
        broadcastErrorMessage("");
    }

    private void broadcastErrorMessage(final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String filename, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.weldania.lguipankterbaruofln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.weldania.lguipankterbaruofln.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Bind to the service
     ***********************************************************************/
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Unbind from the service
     ***********************************************************************/
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    /**
     * Create the service, the notification channel and register the broadcast receivers
     ***********************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channel for Android 8 (O)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String notificationChannelName = getString(R.string.audio_manager_notification_channel);
            // IMPORTANCE_LOW keeps progress updates silent. Creating a channel that already exists
            // is harmless, so this runs on every onCreate.
            final NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL, notificationChannelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replace a missing or empty cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // A null or EMPTY map is replaced, so the status listener below is never attached to
            // AudioCacheMap.EMPTY.
            cacheMap = new AudioCacheMap(DEFAULT_SIZE, deleteListener);
        }

        // Set the status change listener on the cacheMap map
        cacheMap.statusListener = statusChangeListener;

        // Register for FileDownloader broadcasts
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.weldania.lguipankterbaruofln.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.weldania.lguipankterbaruofln.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.weldania.lguipankterbaruofln.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.weldania.lguipankterbaruofln.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.weldania.lguipankterbaruofln.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Register for AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.weldania.lguipankterbaruofln.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.weldania.lguipankterbaruofln.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.weldania.lguipankterbaruofln.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // A newly registered receiver has no save or load in flight. The names are reset
            // so startSave and startLoad are not blocked by a stale name.
            savingFileName = "";
        }

        // Register for AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.weldania.lguipankterbaruofln.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.weldania.lguipankterbaruofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.weldania.lguipankterbaruofln.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.weldania.lguipankterbaruofln.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        // Register for AudioCacheUpdater broadcasts
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.weldania.lguipankterbaruofln.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.weldania.lguipankterbaruofln.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.weldania.lguipankterbaruofln.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Destroy the service, unregister the receivers and save the cache if changed
     ***********************************************************************/
    @Override
    public void onDestroy() {
        // Unregister FileDownloader broadcasts
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister AudioCacheSaver broadcasts
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName lets the final saveIfChanged below start even when an
            // earlier save has not reported back yet.
            savingFileName = "";
        }

        // Unregister AudioCacheLoader broadcasts
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Unregister AudioCacheUpdater broadcasts
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache map if it changed since the last save
        saveIfChanged();

        // Detach the listeners and drop the reference
        if (cacheMap != null) {
            // Listeners are detached only after the save was queued, because saveIfChanged needs
            // cacheMap. setCurrentFile and mergeAndDelete attach them again when a stored map is
            // reused.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handle low memory callbacks
     ***********************************************************************/
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Cache commands accepted in the intent via the action
     ***********************************************************************/
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The intent and its action must be non-null. START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after it is killed.
        final String intentAction = intent.getAction();

        // ACTION_START and ACTION_SET_ITEM do nothing beyond bringing the service up.
        if (intentAction.equals(ACTION_START)) {
            // nothing required
        } else if (intentAction.equals(ACTION_SAVE_CACHE)) {
            // Get the file name from the intent
            String fileName = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If that is empty too, startSave
            // ignores the request.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // Save unless only requested if changed and the data is unchanged
            boolean needsSave = !intent.getBooleanExtra("com.weldania.lguipankterbaruofln.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only after a
            // change since the last save.
            if (!needsSave && isChangedSinceSave()) {
                needsSave = true;
            }

            // Start saving
            if (needsSave) {
                saveCache(fileName);
            }
        } else if (intentAction.equals(ACTION_LOAD_CACHE)) {
            // Get the file name from the intent
            String fileName = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // Load the new filename
            startLoad(fileName);
        } else if (intentAction.equals(ACTION_SET_ITEM)) {
            // nothing required
        } else if (intentAction.equals(ACTION_DOWNLOAD)) {
            download(
                    intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI"),
                    intent.getBooleanExtra("com.weldania.lguipankterbaruofln.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.weldania.lguipankterbaruofln.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.weldania.lguipankterbaruofln.extra.AUTOPLAY_INTENT")
            );
        } else if (intentAction.equals(ACTION_DELETE)) {
            deleteDownload(intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI"));
        }

        // If saving and loading is needed it will have been queued in backgrounds workers
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Download the file associated with the URL, invoking autoplay if specified
     * @param fromUrl             the download url of the cache entity
     * @param overwrite           if true, redownload even if exists, otherwise if exists does nothing
     * @param autoplay            if true invoke autoplay intent after the download
     * @param autoplayIntent      the autoplay intent to invoke after processing is finished
     * @return true if the file is already in the cache or the request is queued otherwise false
     */
    public final boolean download(final String fromUrl, final boolean overwrite,
                                  final boolean autoplay, final PendingIntent autoplayIntent
    ) {
        // Already pending download so do nothing
        if (isPending(fromUrl)) {
            // A URL that is already pending returns here, before a foreground notification is
            // shown. Asking again for a download in progress therefore raises foregroundCount
            // only once and queues no second request.
            return true;
        }

        boolean result = false;
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            // Do nothing if already downloaded
            if (!overwrite && cacheMap.isDownloaded(fromUrl)) {
                // A downloaded flag alone is not enough. If the file at the stored path no longer
                // exists, result stays false and the item is downloaded again below.
                final String toPath = cacheMap.getPath(fromUrl);
                final File file = new File(toPath);
                if (file.exists()) {
                    // Set the status to READY and signal it
                    cacheMap.setStatus(fromUrl, CacheItem.Status.READY);

                    // Send already in cache broadcast in case somebody wants to see it
                    broadcastAlreadyInCache(fromUrl, toPath);
                    result = true;
                }
            }

            // If is not downloaded or overwrite requested and we have Internet connection
            if (!result && ConnectivityUtils.isConnected()) {
                // Reached when the item is not cached, when overwrite was asked, or when the
                // cached file is missing. Without a connection nothing is queued and false is
                // returned.
                cacheMap.setStatus(fromUrl, CacheItem.Status.QUEUED);

                // Ensure download directory exists
                final File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // Queue the download request to the intent service passing it the configuration information
                final String tempPath = cacheMap.generatePath(fromUrl);
                cacheMap.setPath(fromUrl, tempPath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI", fromUrl);
                intent.putExtra("com.weldania.lguipankterbaruofln.extra.TO_PATH", cacheMap.getPath(fromUrl));
                intent.putExtra("com.weldania.lguipankterbaruofln.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.weldania.lguipankterbaruofln.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request, so the receiver can tell whether
                // the result belongs to the cache that is current when it arrives.
                intent.putExtra("com.weldania.lguipankterbaruofln.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.weldania.lguipankterbaruofln.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.weldania.lguipankterbaruofln.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cached copy is skipped above.
                intent.putExtra("com.weldania.lguipankterbaruofln.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.weldania.lguipankterbaruofln.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);

                // Create and show a foreground notification for the requested download. Every
                // queued request raises foregroundCount by one; only the DOWNLOADED, CANCELLED and
                // ERROR broadcasts of a current or pending download lower it again.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                // Add to the pending set
                addPending(fromUrl);
                // The URL is marked pending only after the request is started. Its later
                // broadcasts remove it again and lower foregroundCount.
                result = true;
            }
        }

        // Return boolean success result
        return result;
    }

    /***********************************************************************
     * FileDownloaderReceiver
     * Receive FileDownloader broadcasts of downloads
     ***********************************************************************/
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Verify this download request applies to the current audio cache service user file
            final String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.AUDIO_CACHE_FILENAME");
            // Broadcasts for another cache file are still handled when the current map already
            // holds the URL, and ignored otherwise. DOWNLOADED also updates that other file's own
            // cache.
            final boolean isCurrent = filename != null && filename.equals(currentFileName);
            if ("com.weldania.lguipankterbaruofln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI");
                // Adding the URL here also covers downloads queued while another file was current,
                // so their end lowers foregroundCount too.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.TO_PATH");

                    // Update the cache status to DOWNLOADING
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // Add download to the pending set
                    addPending(fromUri);

                    // Send broadcast
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.weldania.lguipankterbaruofln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Update the DOWNLOADED state and potentially autoplay
                final String fromUri = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Mark the item downloaded and set the status to DOWNLOADED
                        final String toPath = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.TO_PATH");
                        // The downloaded flag is set before the status, so listeners reacting to
                        // the DOWNLOADED status already find the item marked as downloaded.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Invoke the autoPlay intent if specified
                        final boolean autoPlay = intent.getBooleanExtra("com.weldania.lguipankterbaruofln.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.weldania.lguipankterbaruofln.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (final PendingIntent.CanceledException e) {
                                    // Nothing needed
                                }
                            }
                        }

                        // Don't update the foreground state if not active download
                        boolean doForeground = isCurrent;
                        // Downloads of the current file always lower the count. Downloads of other
                        // files lower it only while they are still in the pending set.
                        if (!doForeground && isPending(fromUri)) {
                            doForeground = true;
                        }

                        // Remove the download that just finished
                        removePending(fromUri);

                        // Send broadcast
                        broadcastDownloaded(fromUri, toPath);

                        // Notification and foreground
                        if (doForeground) {
                            decrementForeground();
                        }
                    }

                    // If not current file update the cache of its own file
                    if (!isCurrent) {
                        // A download requested for another cache file is written into that file's
                        // saved cache by the updater. The whole received intent is passed as the
                        // template, so its autoplay extras go along.
                        final String toPath = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.TO_PATH");
                        startSetDownloaded(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.weldania.lguipankterbaruofln.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI");
                // PROGRESS_BYTES and TOTAL_BYTES default to 0 when absent, and both are cast to
                // int for the progress bar.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // Get the data
                    final long bytes = intent.getLongExtra("com.weldania.lguipankterbaruofln.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("com.weldania.lguipankterbaruofln.extra.TOTAL_BYTES", 0L);

                    // Show a progress report on the Android notification bar
                    String subtitle = "";
                    // Only the last path element is shown as the subtitle; for example
                    // "/data/cache/a/song.mp3" gives "song.mp3". A missing TO_PATH gives an empty
                    // subtitle.
                    String toPath = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.TO_PATH");
                    if (toPath != null) {
                        toPath = fileNameOf(toPath);
                        subtitle = toPath;
                    }

                    // Create notification
                    final Notification notification = getNotificationBuilder()
                            .setContentText(subtitle)
                            .setProgress((int) total, (int) bytes, false)
                            .build();

                    // Update it
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.weldania.lguipankterbaruofln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // Set status to cancelled
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Don't update the foreground state if not active download
                    boolean doForeground = isCurrent;
                    if (!doForeground && isPending(fromUri)) {
                        doForeground = true;
                    }

                    // Remove the download that just finished
                    if (doForeground) {
                        removePending(fromUri);
                    }

                    // Update notification and foreground state
                    if (doForeground) {
                        decrementForeground();
                    }
                }
            } else if ("com.weldania.lguipankterbaruofln.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    // Set status to ERROR
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // Propagate the error message
                    final String message = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(message);
                    } else {
                        // Propagate the error with blank filename
                        broadcastErrorMessage();
                    }

                    // Don't update the foreground state if not active download
                    boolean doForeground = isCurrent;
                    if (!doForeground && isPending(fromUri)) {
                        doForeground = true;
                    }

                    // Remove the download that just finished
                    if (doForeground) {
                        removePending(fromUri);
                    }

                    // Update notification and foreground state
                    if (doForeground) {
                        decrementForeground();
                    }
                }
            }
        }
    }
}
