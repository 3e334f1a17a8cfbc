/*
 * Runs when track info cannot be fetched: after removing dialog 3 it shows a long toast with
 * unable_to_get_track_info instead of showing dialog 2 as the other track-info paths do.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055258_8ef317e123$19 implements Runnable {
	final Audioplayer_1600055258_8ef317e123 activity;

	Audioplayer_1600055258_8ef317e123$19(Audioplayer_1600055258_8ef317e123 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed first, as in the success paths.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
