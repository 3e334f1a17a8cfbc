/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; it needs only the
 * activity, no item.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600054385_e5966826e0$19 implements Runnable {

    final Audioplayer_1600054385_e5966826e0 outer;


    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1600054385_e5966826e0$19(Audioplayer_1600054385_e5966826e0 activity) {
        outer = activity;
    }
}
