/*
 * Keeps a table of cache items keyed by URL in an access-ordered LinkedHashMap: each get or put
 * moves an entry to the newest end, and a put past the size limit drops the oldest entry. Every
 * getter and setter locks on the map object. Status changes reach statusListener after the lock is
 * released. write and read turn the table into JSON and back, and merge folds another map in by
 * comparing timestamps.
 */
package com.weldania.lguipankterbaruofln;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by download URL, the least recently used first. It holds at
 * most size items: the file of an item pushed out is deleted and reported to the DeleteListener.
 */
public class AudioCacheMap {
    /**
     * Told of each downloaded file deleted because its item was pushed out
     */
    interface DeleteListener {
        void onDeleted(final String filename, final String path, final boolean success);
    }

    /**
     * With size 0, every put is followed at once by removal of that same entry. This map therefore
     * stays empty, and changes made through it are lost.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);


    /**
     * Volatile so that a listener set on one thread is seen by callers on others; each use copies
     * it to a local before the null check.
     */
    volatile CacheListener.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int size;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int size, final DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access, not insertion: get and put move a key
        // to the end, so the head is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. E.g. with size 2, a third key makes size() 3, so the head
                // entry is removed and passed to evicted.
                if (size() <= AudioCacheMap.this.size) {
                    return false;
                }
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evicted(final String key, final CacheItem item) {
        // Only a downloaded item with a non-empty path has a file to delete; the listener hears
        // whether File.delete succeeded.
        if (item.downloaded && item.path.length() > 0) {
            final boolean success = new File(item.path).delete();
            final DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, item.path, success);
            }
        }
    }

    /**
     * Creates missing items, so every setter works even for a key never seen; that put may push
     * out the oldest entry.
     */
    private CacheItem itemOf(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Seconds since the epoch as an int, the unit of every stored timestamp.
     */
    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Merge the items of another map into this one; of an item in both, the newer one wins
     * @param other the map to merge in
     */
    final void merge(final AudioCacheMap other) {
        // other's items are copied under other's lock and merged under this lock, so the two locks
        // are never held together.
        final Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                final CacheItem mine = items.get(entry.getKey());
                // Only a strictly greater timestamp wins; on a tie or an older one the local item
                // stays. The put also moves the key to the newest end.
                if (mine == null || entry.getValue().timestamp > mine.timestamp) {
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
    }

    final synchronized CacheItem.Status getStatus(final String key) {
        final CacheItem item = items.get(key);
        // A key with no item reads as READY. items.get counts as a use and moves the key to the
        // newest end.
        return item == null ? CacheItem.Status.READY : item.status;
    }

    final void setStatus(final String key, final CacheItem.Status status) {
        setTimestampAndStatus(key, now(), status);
    }

    final void setTimestampAndStatus(final String key, final int timestamp, final CacheItem.Status status) {
        synchronized (this) {
            final CacheItem item = itemOf(key);
            item.status = status;
            item.timestamp = timestamp;
        }
        // The listener is called after the synchronized block ends, so it never runs while this
        // call holds the map's lock.
        final CacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    final synchronized void setDownloaded(final String key, final boolean downloaded) {
        final CacheItem item = itemOf(key);
        item.downloaded = downloaded;
        item.timestamp = now();
    }

    final synchronized boolean isDownloaded(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    final synchronized void setTimestamp(final String key, final int timestamp) {
        itemOf(key).timestamp = timestamp;
    }

    final synchronized String getPath(final String key) {
        final CacheItem item = items.get(key);
        return item == null ? "" : item.path;
    }

    final synchronized void setPath(final String key, final String path) {
        final CacheItem item = itemOf(key);
        item.path = path;
        item.timestamp = now();
    }

    /**
     * A path in the download directory for the URL: its file name, made unique when another item
     * has that path already
     */
    final synchronized String generatePath(final String key) {
        final String path = new File(getDirectory(), fileNameOf(key)).getPath();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().path)) {
                return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + fileNameOf(key)).getPath();
            }
        }
        return path;
    }

    final synchronized String getFileName(final String key) {
        final String path = getPath(key);
        return fileNameOf(path.length() > 0 ? path : key);
    }

    private static String fileNameOf(final String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The download directory: the app's own music folder on external storage, known without a
     * Context
     */
    final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.weldania.lguipankterbaruofln/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * @return a copy of the item, or an empty item when there is none
     */
    final synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    final synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    /***********************************************************************
     * The cache file: the items as JSON, the least recently used first
     ***********************************************************************/

    final void write(final OutputStream out) throws IOException {
        final JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                            .put("downloaded", item.downloaded).put("path", item.path).put("timestamp", item.timestamp));
                }
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        // The JSON is built under the lock but written after it, so slow output does not block
        // other callers.
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static AudioCacheMap read(final InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // The new map has no delete listener. Each itemOf below adds keys in the file's order and
        // can push out the oldest item once the file holds more than the default size.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject o = json.getJSONObject(key);
                final CacheItem item = map.itemOf(key);
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.downloaded = o.getBoolean("downloaded");
                item.path = o.getString("path");
                item.timestamp = o.getInt("timestamp");
            }
        } catch (final JSONException | IllegalArgumentException e) {
            // An unknown status name makes Status.valueOf throw IllegalArgumentException. Both it
            // and malformed JSON come out as IOException, which AudioCacheLoader reports as ERROR.
            throw new IOException(e);
        }
        return map;
    }
}
