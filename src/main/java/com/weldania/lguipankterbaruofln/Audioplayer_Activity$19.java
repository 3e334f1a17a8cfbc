/*
 * Runnable that reports a failed track info lookup by removing dialog 3 and showing a long toast.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_Activity$19
    implements Runnable
{

    final Audioplayer_Activity activity;

    Audioplayer_Activity$19(Audioplayer_Activity audioplayer)
    {
        activity = audioplayer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
