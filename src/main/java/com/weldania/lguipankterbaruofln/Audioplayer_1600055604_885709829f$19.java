/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the outer
 * context.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055604_885709829f$19 implements Runnable {
	final Audioplayer_1600055604_885709829f outer;

	Audioplayer_1600055604_885709829f$19 (Audioplayer_1600055604_885709829f outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog (3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
