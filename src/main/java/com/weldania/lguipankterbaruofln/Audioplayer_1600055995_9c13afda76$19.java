/*
 * Removes dialog 3 from the outer object and shows a long toast with the unable_to_get_track_info
 * text when track info cannot be fetched.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055995_9c13afda76$19 implements Runnable {

	private final Audioplayer_1600055995_9c13afda76 outer;

	Audioplayer_1600055995_9c13afda76$19(
			Audioplayer_1600055995_9c13afda76 outer) {

		this.outer = outer;
	}

	public final void run() {

		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
