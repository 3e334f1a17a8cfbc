package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
	final AudioplayerActivity this$0;
	      AudioplayerActivity$19(final AudioplayerActivity this$0) {
		this.this$0 = this$0;
	}
	/**
	 * Removes dialog 3 and shows a long toast in place of the info dialog.
	 */
	@Override public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
