/*
 * Closes dialog 3 on the given activity and shows a long toast saying track info could not be
 * obtained.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055024_f9e145ef20$19 implements Runnable {
    final Audioplayer_1600055024_f9e145ef20 activity;

    Audioplayer_1600055024_f9e145ef20$19(Audioplayer_1600055024_f9e145ef20 audioplayer) {
        activity = audioplayer;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
