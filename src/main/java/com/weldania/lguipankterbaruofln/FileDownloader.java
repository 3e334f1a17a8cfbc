/*
 * Downloads one URL per queued request to a local file on the IntentService worker thread, and
 * reports each step as a local broadcast named ...broadcast.<STATE> that carries the request's
 * extras. A download is written to a ".part" file beside TO_PATH and renamed into place only once
 * it has finished. Cancelling works through the shared cancelled set. onStartCommand adds a URL on
 * the main thread as soon as CANCEL arrives, and the worker checks the set before and during each
 * download. The queued CANCEL request removes the URL again when the worker reaches it.
 */
package com.weldania.lguipankterbaruofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH with an HTTP GET, one request at a time on its worker thread.
 * Every broadcast carries the extras of the request it answers.
 */
public class FileDownloader extends IntentService {
    /**
     * Carries the FROM_URI of the download to stop; onHandleIntent treats a request with any other
     * action as a download.
     */
    static final String ACTION_CANCEL = "com.weldania.lguipankterbaruofln.FileDownloader.action.CANCEL";

    // PROGRESS is sent for the first bytes, then at most once in this many
    private static final int PROGRESS_STEP = 64 * 1024;

    // URLs whose download was cancelled while queued or running
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    /**
     * Set in onCreate; broadcasts go only to receivers that registered through
     * LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        // Names the worker thread; requests run on it one after another, so only one download is
        // in progress at a time.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is marked here on the main thread, so the worker sees it before or during the
     * download. It is queued too: when the worker reaches it, the download it cancels is over.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs before the request is queued, so a download already running sees the mark at its
        // next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI"));
        }
        // Queues every intent, CANCEL included, for onHandleIntent in arrival order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // By now every request queued before this CANCEL has been handled, so clearing the
            // mark lets a later download of the same URL run.
            cancelled.remove(fromUri);
            return;
        }
        final File file = new File(intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.TO_PATH"));
        // Checked before any network work, so a download cancelled while still queued ends as
        // CANCELLED with no file.
        if (cancelled.contains(fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        // Without OVERWRITE, an existing file counts as done and nothing is fetched.
        if (!intent.getBooleanExtra("com.weldania.lguipankterbaruofln.extra.OVERWRITE", false) && file.isFile()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        // Sent before connecting, so a request that fails afterwards still sends DOWNLOADING
        // before its ERROR.
        broadcast("DOWNLOADING", intent);
        // Bytes go to, for example, track1.mp3.part; TO_PATH appears only through the rename
        // below.
        final File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.weldania.lguipankterbaruofln.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status but 200 becomes an ERROR broadcast through the catch below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
            }
            // Drops parameters: "audio/mpeg; charset=x" gives "audio/mpeg", and a missing
            // Content-Type gives "".
            final String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.weldania.lguipankterbaruofln.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException(fromUri + ": unacceptable type " + type);
            }
            // -1 when the server sends no Content-Length; PROGRESS then carries -1 as TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long bytes = 0;
            long reported = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // A cancel stops the loop before the chunk just read is written; the partial
                    // .part is removed below.
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With 8192-byte reads, reports go out at 8192 bytes (reported is still 0),
                    // then at 73728 (8192 + 65536), and so on.
                    if (reported == 0 || bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        broadcast("PROGRESS", new Intent(intent)
                                .putExtra("com.weldania.lguipankterbaruofln.extra.PROGRESS_BYTES", bytes)
                                .putExtra("com.weldania.lguipankterbaruofln.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // Checked again because the loop also ends at end of stream, so a cancel that arrives
            // after the last read still ends as CANCELLED.
            if (cancelled.contains(fromUri)) {
                part.delete();
                broadcast("CANCELLED", intent);
            } else if (part.renameTo(file)) {
                broadcast("DOWNLOADED", intent);
            } else {
                // Thrown inside the try, so it reaches the catch below and ends as ERROR with the
                // .part removed.
                throw new IOException("Unable to write " + file);
            }
        } catch (final IOException e) {
            // ERROR_MESSAGE holds the exception's message, for example the URL with its HTTP
            // status or its unacceptable type.
            part.delete();
            broadcast("ERROR", new Intent(intent).putExtra("com.weldania.lguipankterbaruofln.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(final String name, final Intent request) {
        // The action is the prefix plus the state name; because of CATEGORY_DEFAULT, a receiver's
        // IntentFilter must add that category to match.
        final Intent intent = new Intent("com.weldania.lguipankterbaruofln.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can tell which FROM_URI and TO_PATH the
        // broadcast is about.
        intent.putExtras(request);
        localBroadcastManager.sendBroadcast(intent);
    }
}
