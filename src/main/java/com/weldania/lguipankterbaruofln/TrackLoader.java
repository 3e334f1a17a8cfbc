package com.weldania.lguipankterbaruofln;

import android.content.Context;

import java.io.File;

/**
 * Finds what to play for a track: its file in the offline cache when it is downloaded, else its
 * stream URL on the track server.
 */
final class TrackLoader
{
    /**
     * The track has no file to play.
     */
    static final int NO_FILE = -1;
    /**
     * The track is not downloaded, and there is no connection to stream it.
     */
    static final int OFFLINE = -3;

    interface ResultListener
    {
        void onResult(LoadResult loadResult);

        /**
         * A message for the user, with the code of what went wrong.
         */
        void onStatus(String message, int code);
    }

    private final Context context;
    private final CacheListener cache;

    /**
     * @param cache the offline cache, or null while it is not bound
     */
    TrackLoader(Context context, CacheListener cache)
    {
        this.context = context;
        this.cache = cache;
    }

    void load(AudioItem item, ResultListener listener)
    {
        if(item.fileName == null || item.fileName.isEmpty())
        {
            listener.onStatus(context.getString(R.string.track_has_no_file, item.title), NO_FILE);
            return;
        }
        String url = item.url(context);
        if(cache != null && cache.isDownloaded(url) && new File(cache.getPath(url)).exists())
            listener.onResult(new LoadResult(cache.getPath(url)));
        else if(!ConnectivityUtils.isConnected())
            listener.onStatus(context.getString(R.string.track_offline, item.title), OFFLINE);
        else
            listener.onResult(new LoadResult(url));
    }
}
