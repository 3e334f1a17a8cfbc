/*
 * Forwards track-load results for one captured AudioItem to the outer object's onTrackLoaded; on
 * errors it keeps extraInfo only for OFFLINE or NO_FILE and ignores other status codes.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055995_9c13afda76$16 implements RadioStationManager.ResultListener {

	private final Audioplayer_1600055995_9c13afda76 outer;

	private final AudioItem item;

	Audioplayer_1600055995_9c13afda76$16(
			Audioplayer_1600055995_9c13afda76 outer,
			AudioItem item) {

		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoadResult(LoadResult result) {

		outer.onTrackLoaded(item, result);			
	}

	@Override
	public final void onLoadError(String extraInfo, int status) {

		if (status == TrackLoader.OFFLINE ||
			status == TrackLoader.NO_FILE) {

			outer.loadErrorInfo = extraInfo;
		}
	}
}
