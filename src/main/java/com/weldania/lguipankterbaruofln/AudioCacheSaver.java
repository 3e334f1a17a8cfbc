/*
 * Writes one loaded cache map back to its file in the app's private files and reports SAVED,
 * CANCELLED or ERROR as a local broadcast echoing FILENAME. The map is looked up in
 * AudioCacheService's store by file name, so a name with no loaded map gives ERROR. writeFile and
 * notification are shared with the other cache workers. The service is made foreground in
 * onCreate, before any intent is handled.
 */
package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the loaded cache map FILENAME (AudioCacheService's store) to its file and sends SAVED,
 * CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground workers, on AudioCacheService's channel
     */
    static Notification notification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    /**
     * Write a cache map file of the app's files, whole or not at all
     */
    static void writeFile(final Context context, final String filename, final AudioCacheMap cacheMap) throws IOException {
        final File file = context.getFileStreamPath(filename);
        // The map goes to a .part file first and is renamed over the real file only after a
        // complete write, so a failed write leaves the previous file as it was.
        final File part = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            cacheMap.write(out);
        }
        // A false from renameTo is turned into an IOException, so callers see one failure path.
        if (!part.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, so the notification is posted once, before the
        // first intent.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a FILENAME with no loaded map is reported as ERROR without
        // writing anything.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (cacheMap != null) {
            try {
                writeFile(this, filename, cacheMap);
                result = "SAVED";
            } catch (final IOException e) {
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.weldania.lguipankterbaruofln.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldania.lguipankterbaruofln.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
