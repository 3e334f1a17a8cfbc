package com.weldania.lguipankterbaruofln;

// Passes the load result for the item on to the activity, and keeps the
// error message when the error code is -3 or -1.
//
final class Audioplayer_1600055139_3b2969f255$16 implements com.weldania.lguipankterbaruofln.ResultLoader.ResultListener {

    final com.weldania.lguipankterbaruofln.Audioplayer_1600055139_3b2969f255 activity;
    final com.weldania.lguipankterbaruofln.AudioItem item;

    Audioplayer_1600055139_3b2969f255$16(com.weldania.lguipankterbaruofln.Audioplayer_1600055139_3b2969f255 activity, com.weldania.lguipankterbaruofln.AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult resultObject) {
        // The result is handed to onTrackLoaded together with this listener's item.
        activity.onTrackLoaded(item, resultObject);
    }

    @Override
    public final void onError(String errMessageIn, int requestCodeIn) {
        // Only codes -3 and -1 keep their message in errorMessage. For any other code nothing is
        // stored.
        if (requestCodeIn== TrackLoader.OFFLINE || requestCodeIn== TrackLoader.NO_FILE) {
            activity.errorMessage = errMessageIn;
        }
    }
}
