/*
 * Forwards one audio item's track loading outcome to the activity, and records status messages
 * only for offline or missing-file codes.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_Activity$16 implements TrackLoader.ResultListener {

    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_Activity$16(Audioplayer_Activity audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        activity.onTrackLoaded(item, loadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Other codes are ignored, so errorMessage keeps whatever value it held before.
        if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE) {
            activity.errorMessage = message;
        }
    }
}
