/*
 * Passes a load result, together with its item, to the owner's static onTrackLoaded. An error only
 * records its message on the owner when its level is OFFLINE or NO_FILE; errors at other levels
 * are ignored.
 */
package com.weldania.lguipankterbaruofln;

final class TrackLoadCallback implements TrackLoader.ResultListener {
	final Audioplayer_1600054126_9cd9a33876 owner;
	final AudioItem item;
	
	TrackLoadCallback(Audioplayer_1600054126_9cd9a33876 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult loadResult) {
		Audioplayer_1600054126_9cd9a33876.onTrackLoaded(this.owner, this.item, loadResult);
	}
	
	@Override
	public final void onError(String error, int errorLevel) {
		if ((errorLevel == TrackLoader.OFFLINE) || (errorLevel == TrackLoader.NO_FILE)) {
			owner.lastErrorMessage = error;
		}
	}
}
