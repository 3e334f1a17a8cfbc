/*
 * Receives the outcome of loading one AudioItem's track and hands a result to the activity's
 * onTrackLoaded together with that item.
 */
package com.weldania.lguipankterbaruofln;

final class AudioplayerActivity$16 implements TrackLoader.ResultListener {
	final AudioplayerActivity activity;
	final AudioItem audioItem;
	      AudioplayerActivity$16(final AudioplayerActivity activity,
										    final AudioItem audioItem
											) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	@Override public final void onResult(final LoadResult loadResult) {
		activity.onTrackLoaded(audioItem, loadResult);
	}
	@Override public final void onError(final String errorMsg, final int errorType) {
		// Only OFFLINE and NO_FILE errors keep their message in lastErrorMessage; every other
		// error type is dropped here.
		if (errorType == TrackLoader.OFFLINE
			|| errorType == TrackLoader.NO_FILE
		) activity.lastErrorMessage = errorMsg;
	}
}
