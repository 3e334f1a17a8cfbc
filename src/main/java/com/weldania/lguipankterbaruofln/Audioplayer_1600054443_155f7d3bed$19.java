/*
 * Closes dialog 3 and shows a long toast saying the track information could not be obtained.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600054443_155f7d3bed$19 implements Runnable {
    final Audioplayer_1600054443_155f7d3bed activity;

    Audioplayer_1600054443_155f7d3bed$19(Audioplayer_1600054443_155f7d3bed mediaplayer) {
        this.activity = mediaplayer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
