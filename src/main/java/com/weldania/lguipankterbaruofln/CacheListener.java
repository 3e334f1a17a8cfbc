package com.weldania.lguipankterbaruofln;

/**
 * What a client of the offline cache can ask of it (AudioCacheService through ServiceBinder).
 */
public interface CacheListener {
    /**
     * Told of every status set on an item of the cache
     */
    interface StatusListener {
        void onStatusChanged(final String filename, final CacheItem.Status status);
    }

    void setStatus(final String filename, final CacheItem.Status status);

    void setDownloaded(final String filename, final boolean downloaded);

    void setTimestamp(final String filename, final int timestamp);

    void setTimestampAndStatus(final String filename, final int timestamp, final CacheItem.Status status);

    String getPath(final String file);

    String getFileName(final String file);

    boolean isDownloaded(final String filename);

    String getCacheDirectory();

    CacheItem getItem(final String filename);

    boolean containsItem(final String filename);

    boolean download(final String fromUrl);

    void cancelDownload(final String fromUrl);
}
