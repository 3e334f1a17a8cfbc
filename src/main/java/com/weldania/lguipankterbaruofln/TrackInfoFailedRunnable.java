/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final AudioplayerActivity outer;

	TrackInfoFailedRunnable(AudioplayerActivity activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
