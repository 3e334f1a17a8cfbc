/*
 * Reads one cache map file from the app's private files on the worker thread and stores the result
 * in AudioCacheService under the same file name. It then reports the outcome as a local broadcast
 * whose action ends in the result word. The broadcast echoes FILENAME and MERGE_AND_DELETE, so the
 * receiver can tell which load finished and what was asked of it. A flag set in onDestroy turns a
 * finished read into CANCELLED rather than a stored map.
 */
package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache map file FILENAME into AudioCacheService's store of loaded maps and sends
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * onDestroy writes this on the main thread and onHandleIntent reads it on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Read a cache map file of the app's files
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap readFile(final Context context, final String filename) throws IOException {
        // getFileStreamPath resolves the name inside the app's private files directory. A missing
        // file makes the FileInputStream constructor throw FileNotFoundException, which
        // onHandleIntent reports as FILE_NOT_FOUND.
        final File file = context.getFileStreamPath(filename);
        try (InputStream in = new FileInputStream(file)) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FILENAME");
        String result;
        try {
            final AudioCacheMap cacheMap = readFile(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, cacheMap);
                result = "LOADED";
            }
        } catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (final IOException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.weldania.lguipankterbaruofln.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.weldania.lguipankterbaruofln.extra.FILENAME", filename);
        broadcast.putExtra("com.weldania.lguipankterbaruofln.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.weldania.lguipankterbaruofln.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
