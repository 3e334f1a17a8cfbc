/*
 * Runnable that closes dialog 3 and tells the user, with a long toast, that the track info could
 * not be got.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055719_8e4b8e1f1a$19 implements Runnable {

    final Audioplayer_1600055719_8e4b8e1f1a activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The track fields are left unchanged.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1600055719_8e4b8e1f1a$19(Audioplayer_1600055719_8e4b8e1f1a activity) {
        this.activity = activity;
    }
}
