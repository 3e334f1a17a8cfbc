/*
 * Closes the activity's dialog 3 and shows a long toast with the unable_to_get_track_info string;
 * it runs as a Runnable.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1600055194_7f87389d17 outer;

    TrackInfoErrorRunnable(Audioplayer_1600055194_7f87389d17 dapActivity) {
        this.outer = dapActivity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
