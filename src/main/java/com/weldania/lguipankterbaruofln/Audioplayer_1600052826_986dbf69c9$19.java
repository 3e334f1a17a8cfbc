package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600052826_986dbf69c9$19
implements Runnable {
    final Audioplayer_1600052826_986dbf69c9 this$0;

    Audioplayer_1600052826_986dbf69c9$19(Audioplayer_1600052826_986dbf69c9 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and leaves all detail fields unchanged.
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
