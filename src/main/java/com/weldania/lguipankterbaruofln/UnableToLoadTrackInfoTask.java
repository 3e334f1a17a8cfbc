/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * string, using the owner as the context.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class UnableToLoadTrackInfoTask implements Runnable {
	final Audioplayer_1600054126_9cd9a33876 owner;
	

	UnableToLoadTrackInfoTask(Audioplayer_1600054126_9cd9a33876 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast;
		toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
