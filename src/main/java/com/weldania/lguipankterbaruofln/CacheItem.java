package com.weldania.lguipankterbaruofln;

/**
 * One entry of the offline cache: its status, whether its file is downloaded, the file's path and
 * the time of its last change in seconds.
 */
public final class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    boolean downloaded;
    String path = "";
    int timestamp;

    /**
     * An item that is in no cache
     * @return a new READY item, not downloaded, with no path
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.status = status;
        item.downloaded = downloaded;
        item.path = path;
        item.timestamp = timestamp;
        return item;
    }
}
