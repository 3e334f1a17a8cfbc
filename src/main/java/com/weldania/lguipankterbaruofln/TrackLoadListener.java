package com.weldania.lguipankterbaruofln;

final class TrackLoadListener implements TrackLoader.ResultListener {

	final AudioplayerActivity outer;
	final AudioItem item;

	TrackLoadListener(AudioplayerActivity activity, AudioItem audioitem) {
		super();

		outer = activity;
		item = audioitem;
	}

	// === Implemented Methods ===

	@Override
	public final void onResult(LoadResult loadresult) {
		outer.handleTrackLoadResult(item, loadresult);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 store their message on the activity; all other codes are
		// ignored.
		if (i == -3 || i == -1) {
			outer.trackLoadMessage = s;
		}
	}
}
