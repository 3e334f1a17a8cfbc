/*
 * Must run on a thread with a Looper, such as the owner's UI thread, because Toast needs one; the
 * owner is also the Context for the message string.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class TrackInfoErrorRunnable
  implements Runnable {

    final Audioplayer_1600053554_e435f97390 owner;

    TrackInfoErrorRunnable(Audioplayer_1600053554_e435f97390 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
