package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the saved cache of AUDIO_CACHE_FILENAME, a cache
 * file that is not the current one, and sends SAVED, CANCELLED or ERROR with the request's extras
 * (KEY, PATH and the autoplay extras). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null || !"com.weldania.lguipankterbaruofln.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.KEY");
        String result = "SAVED";
        try {
            // The map of that file as loaded, else as saved, else a new one
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.readFile(this, filename);
                } catch (final FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                AudioCacheService.putCacheMap(filename, cacheMap);
            }
            cacheMap.setDownloaded(key, true);
            cacheMap.setPath(key, intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.PATH"));
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheSaver.writeFile(this, filename, cacheMap);
            }
        } catch (final IOException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.weldania.lguipankterbaruofln.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
