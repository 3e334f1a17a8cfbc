package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055258_8ef317e123$19 implements Runnable {
	final Audioplayer_1600055258_8ef317e123 this$0;

	Audioplayer_1600055258_8ef317e123$19(Audioplayer_1600055258_8ef317e123 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, as in the success paths.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
