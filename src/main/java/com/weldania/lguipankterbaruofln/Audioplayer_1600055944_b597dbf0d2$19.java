/*
 * Closes dialog 3 and shows a long toast that says the track info could not be fetched, using the
 * owner as the context.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055944_b597dbf0d2$19 implements Runnable {
    final Audioplayer_1600055944_b597dbf0d2 owner;

    Audioplayer_1600055944_b597dbf0d2$19(Audioplayer_1600055944_b597dbf0d2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
