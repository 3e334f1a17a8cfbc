package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(AudioplayerActivity global)
    {
        super();
        outer = global;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first so the toast is not hidden
        // behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioplayerActivity outer;
}
