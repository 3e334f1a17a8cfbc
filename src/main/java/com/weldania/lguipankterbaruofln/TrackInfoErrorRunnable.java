/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * track fields and playback as they were.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{
	final Audioplayer_1600054179_d4f9c0451e activity;
	
	TrackInfoErrorRunnable(final Audioplayer_1600054179_d4f9c0451e activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		final String msg = activity.getString(R.string.unable_to_get_track_info);
		Toast.makeText(
				activity,
				msg,
				Toast.LENGTH_LONG).show();
	}
}
