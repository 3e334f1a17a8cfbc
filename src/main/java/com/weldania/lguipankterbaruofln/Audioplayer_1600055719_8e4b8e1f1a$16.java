/*
 * Callback for one track load. It passes a result to the activity together with the item it was
 * made for, and keeps only offline or missing-file error messages.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055719_8e4b8e1f1a$16 implements TrackLoader.ResultListener {

    final AudioItem audioItem;
    final Audioplayer_1600055719_8e4b8e1f1a activity;

    @Override
    public final void onResult(LoadResult loadresult) {
        activity.onTrackLoaded(audioItem, loadresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Other error codes are dropped and leave errorMessage unchanged.
        if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE) {
            this.activity.errorMessage = message;
        }
    }

    Audioplayer_1600055719_8e4b8e1f1a$16(Audioplayer_1600055719_8e4b8e1f1a activity, AudioItem audioitem) {
        this.activity = activity;
        audioItem = audioitem;
    }
}
