/*
 * Passes a finished track load for the captured item to the outer player. On error it keeps the
 * message only for the OFFLINE and NO_FILE codes and drops any other code.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055604_885709829f$16 implements TrackLoader.ResultListener {
	final Audioplayer_1600055604_885709829f outer;
	final AudioItem item;

	Audioplayer_1600055604_885709829f$16 (Audioplayer_1600055604_885709829f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult (LoadResult result) {
		outer.onTrackLoaded (item, result);
	}

	@Override
	public final void onError (String msg, int code) {
		if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE) {
			outer.lastErrorMessage = msg;
		}
	}
}
