/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched. No detail fields
 * change and dialog 2 is not opened.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600052826_986dbf69c9$19
implements Runnable {
    final Audioplayer_1600052826_986dbf69c9 activity;

    Audioplayer_1600052826_986dbf69c9$19(Audioplayer_1600052826_986dbf69c9 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
