package com.weldania.lguipankterbaruofln;

/**
 * Forwards a finished track load to the activity together with the item it was requested for.
 */
final class AudioplayerActivity$16 implements TrackLoader.ResultListener {
	final AudioplayerActivity this$0;
	final AudioItem audioItem;
	      AudioplayerActivity$16(final AudioplayerActivity this$0,
										    final AudioItem audioItem
											) {
		this.this$0 = this$0;
		this.audioItem = audioItem;
	}
	@Override public final void onResult(final LoadResult loadResult) {
		this$0.onTrackLoaded(audioItem, loadResult);
	}
	@Override public final void onError(final String errorMsg, final int errorType) {
		// Only error types -3 and -1 record a message. All other types are ignored.
		if (errorType == -3
			|| errorType == -1
		) this$0.lastErrorMessage = errorMsg;
	}
}
