/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055492_7b18583747$19 implements Runnable {
    final Audioplayer_1600055492_7b18583747 activity;

    Audioplayer_1600055492_7b18583747$19(Audioplayer_1600055492_7b18583747 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
