/*
 * Forwards a track load result to the activity together with the AudioItem captured at
 * construction, and keeps only offline and missing-file messages as the activity's error message.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055783_d6f762a99c$16 implements TrackLoader.ResultListener {	
	Audioplayer_1600055783_d6f762a99c$16(final Audioplayer_1600055783_d6f762a99c context, final AudioItem a) {
		this.activity = context;
		this.item = a;
	}

	@Override
	public final void onLoadResult(LoadResult r) {
		this.activity.onTrackLoaded(this.item, r);
	}

	@Override
	public final void onMessage(String message, int type) {
		// Messages of any other type are dropped.
		if ((type == TrackLoader.OFFLINE) || (type == TrackLoader.NO_FILE)) {
			this.activity.errorMessage = message;
		}
	}
	
	final Audioplayer_1600055783_d6f762a99c activity;
	final AudioItem item;
}
