package com.weldania.lguipankterbaruofln;

/**
 * Listener for a single track load, tied to one AudioItem.
 */
final class Audioplayer_1600054385_e5966826e0$16 implements TrackLoader.ResultListener {

    final AudioItem outer;
    final Audioplayer_1600054385_e5966826e0 outer$;


    @Override
    public final void onResult(LoadResult loadresult) {
        Audioplayer_1600054385_e5966826e0.access$3300(outer$, outer, loadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 record the message; any other status code is ignored.
        if (i == -3 || i == -1) {
            outer$.lastLoadError = s;
        }

    }

    Audioplayer_1600054385_e5966826e0$16(Audioplayer_1600054385_e5966826e0 activity, AudioItem audioitem) {
        outer$ = activity;
        outer = audioitem;
    }
}
