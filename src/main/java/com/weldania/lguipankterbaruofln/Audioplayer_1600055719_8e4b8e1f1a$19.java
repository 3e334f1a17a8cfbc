package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055719_8e4b8e1f1a$19 implements Runnable {

    final Audioplayer_1600055719_8e4b8e1f1a this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Length 1 is Toast.LENGTH_LONG. The track fields are left unchanged.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1600055719_8e4b8e1f1a$19(Audioplayer_1600055719_8e4b8e1f1a audioplayer_1600055719_8e4b8e1f1a) {
        this$0 = audioplayer_1600055719_8e4b8e1f1a;
    }
}
