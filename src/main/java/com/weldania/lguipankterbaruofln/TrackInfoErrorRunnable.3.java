package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(AudioplayerActivity activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed first so the toast is not hidden behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioplayerActivity outer;
}
