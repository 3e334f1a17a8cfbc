/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055783_d6f762a99c$19 implements Runnable {	
	Audioplayer_1600055783_d6f762a99c$19(final Audioplayer_1600055783_d6f762a99c context) {
		this.activity = context;	
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audioplayer_1600055783_d6f762a99c activity;
}
