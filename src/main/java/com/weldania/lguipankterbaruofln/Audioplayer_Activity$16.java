package com.weldania.lguipankterbaruofln;

/**
 * Passes track load results for item on to the activity.
 */
final class Audioplayer_Activity$16 implements TrackLoader.ResultListener {

    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_Activity$16(Audioplayer_Activity audioplayer, AudioItem audioitem) {
        super();
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audioplayer_Activity.access$3300(activity, item, loadResult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -3 and -1 store the message in errorMessage; all other codes are
        // ignored.
        if (i == -3 || i == -1) {
            activity.errorMessage = s;
        }
    }
}
