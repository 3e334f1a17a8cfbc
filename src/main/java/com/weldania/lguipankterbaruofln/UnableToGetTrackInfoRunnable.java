/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
    implements Runnable
{

    final Audioplayer_1600055893_a6a8c71efd activity;

    UnableToGetTrackInfoRunnable(Audioplayer_1600055893_a6a8c71efd activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
