/*
 * Passes each load result with its item to the activity; status messages are kept only for OFFLINE
 * or NO_FILE codes, and all others are dropped.
 */
package com.weldania.lguipankterbaruofln;

final class TrackLoadListener implements TrackLoader.ResultListener {

	final AudioplayerActivity outer;
	final AudioItem item;

	TrackLoadListener(AudioplayerActivity activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult) {
		outer.handleTrackLoadResult(item, loadresult);
	}

	@Override
	public final void onStatus(String message, int code) {
		if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE) {
			outer.trackLoadMessage = message;
		}
	}
}
