/*
 * Passes a TrackLoader's callbacks for one AudioItem on to the activity. Each result is handed
 * over together with the item, and a status message is kept only for the OFFLINE and NO_FILE
 * codes.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600052826_986dbf69c9$16
implements TrackLoader.ResultListener {
    final Audioplayer_1600052826_986dbf69c9 activity;
    final AudioItem item;

    Audioplayer_1600052826_986dbf69c9$16(Audioplayer_1600052826_986dbf69c9 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.activity.onTrackLoaded(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Messages with other codes are dropped, so the last kept message stays in place.
        if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE) {
            this.activity.statusMessage = message;
        }
    }
}
