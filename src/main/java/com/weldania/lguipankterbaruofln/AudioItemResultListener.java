/*
 * Routes the outcome of a track load for one AudioItem back to the owning activity: successful
 * results go to onTrackLoaded with that item.
 */
package com.weldania.lguipankterbaruofln;

final class AudioItemResultListener implements TrackLoader.ResultListener {
    final Audioplayer_1600055194_7f87389d17 outer;
    final AudioItem item;

    AudioItemResultListener(Audioplayer_1600055194_7f87389d17 dapActivity, AudioItem audioItem) {
        this.outer = dapActivity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String source, int errorCode) {
        // Only OFFLINE and NO_FILE errors record the failing source on the activity; every other
        // error code is ignored here.
        if (errorCode == TrackLoader.OFFLINE || errorCode == TrackLoader.NO_FILE) {
            this.outer.failedSource = source;
        }
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.outer.onTrackLoaded(this.item, loadResult);
    }
}
