package com.weldania.lguipankterbaruofln;

/**
 * Told of a track's tags once they are read; null when the file has none.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
