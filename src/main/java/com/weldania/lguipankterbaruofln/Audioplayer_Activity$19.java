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
        // The duration 1 is Toast.LENGTH_LONG, and dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
