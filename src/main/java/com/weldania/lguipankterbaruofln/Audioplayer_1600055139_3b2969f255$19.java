/*
 * Closes dialog 3 and shows a long toast with the message that the track info could not be
 * obtained.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055139_3b2969f255$19 implements Runnable {
    final Audioplayer_1600055139_3b2969f255 activity;

    Audioplayer_1600055139_3b2969f255$19(Audioplayer_1600055139_3b2969f255 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
