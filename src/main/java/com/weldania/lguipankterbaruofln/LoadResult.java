package com.weldania.lguipankterbaruofln;

/**
 * What TrackLoader found to play for a track: its downloaded file, or its stream URL.
 */
final class LoadResult
{
    final String uri;

    LoadResult(String uri)
    {
        this.uri = uri;
    }
}
