package com.weldania.lguipankterbaruofln;

/**
 * What TrackLoader found to play for a track: its downloaded file, or its stream URL.
 */
final class LoadResult
{
    final String uri;
    final boolean cached;

    LoadResult(String uri, boolean cached)
    {
        this.uri = uri;
        this.cached = cached;
    }
}
