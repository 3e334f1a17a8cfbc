/*
 * Closes dialog 3 and shows a long toast that track info could not be obtained, leaving the
 * activity's track-info fields untouched.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600054232_9bffccfa51$19 implements Runnable {

    final Audioplayer_1600054232_9bffccfa51 activity;

    Audioplayer_1600054232_9bffccfa51$19(
        final Audioplayer_1600054232_9bffccfa51 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

}
