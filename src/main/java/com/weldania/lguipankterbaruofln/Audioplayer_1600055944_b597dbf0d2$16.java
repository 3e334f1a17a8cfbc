/*
 * Receives a fetch result for one captured audio item and hands the track info to the owner. On
 * error, only the OFFLINE and NO_FILE codes store the message in owner.trackInfoError; other codes
 * are ignored.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055944_b597dbf0d2$16 implements Fetcher.ResultListener {
    final Audioplayer_1600055944_b597dbf0d2 owner;
    private final AudioItem audioItem;

    Audioplayer_1600055944_b597dbf0d2$16(Audioplayer_1600055944_b597dbf0d2 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.owner.onTrackLoaded(this.audioItem, trackInfo);
    }

    @Override
    public final void onError(String failMessage, int code) {
        if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE) {
            this.owner.trackInfoError = failMessage;
        }
    }
}
