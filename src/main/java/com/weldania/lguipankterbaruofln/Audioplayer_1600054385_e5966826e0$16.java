/*
 * Listener tying one AudioItem to the activity for a track load: results go to onTrackLoaded with
 * that item, and status messages are kept as lastLoadError only for the OFFLINE and NO_FILE codes,
 * while other codes are ignored.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054385_e5966826e0$16 implements TrackLoader.ResultListener {

    final AudioItem item;
    final Audioplayer_1600054385_e5966826e0 activity;


    @Override
    public final void onResult(LoadResult loadresult) {
        activity.onTrackLoaded(item, loadresult);
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE) {
            activity.lastLoadError = message;
        }

    }

    Audioplayer_1600054385_e5966826e0$16(Audioplayer_1600054385_e5966826e0 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
