package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast. A duration of 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1600054443_155f7d3bed$19 implements Runnable {
    final Audioplayer_1600054443_155f7d3bed this$0;

    Audioplayer_1600054443_155f7d3bed$19(Audioplayer_1600054443_155f7d3bed mediaplayer) {
        this.this$0 = mediaplayer;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
