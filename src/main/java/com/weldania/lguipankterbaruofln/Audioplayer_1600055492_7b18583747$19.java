package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055492_7b18583747$19 implements Runnable {
    final Audioplayer_1600055492_7b18583747 outer$0;

    Audioplayer_1600055492_7b18583747$19(Audioplayer_1600055492_7b18583747 activity) {
        this.outer$0 = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 so it is recreated on its next use.
        this.outer$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer$0, R.string.unable_to_get_track_info, 1).show();
    }
}
