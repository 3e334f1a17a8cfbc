/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * activity as the toast's context.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600053715_9856758d5a$19 implements Runnable {
    final Audioplayer_1600053715_9856758d5a outer;

    Audioplayer_1600053715_9856758d5a$19(final Audioplayer_1600053715_9856758d5a activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
