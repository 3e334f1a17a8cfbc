package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

/**
* <p>If getting the track info fails, this closes the progress dialog and
* displays the "unable to get track info" toast message.
* </p>
*/
final class Audioplayer_1600055322_dec576c5c4$19 implements Runnable {

    final Audioplayer_1600055322_dec576c5c4 outer;

    Audioplayer_1600055322_dec576c5c4$19(
            final Audioplayer_1600055322_dec576c5c4 activity) {
        outer = activity;
    }

    // Display the relevant toast
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Only the progress dialog is closed, and the activity's track fields stay as they were.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
