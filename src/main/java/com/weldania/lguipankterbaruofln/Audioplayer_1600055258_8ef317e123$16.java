/*
 * Relays an item request's results to the activity for one captured AudioItem: responses go to
 * onTrackLoaded, while messages may set the activity's trackInfoError and all other codes leave it
 * unchanged.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055258_8ef317e123$16 implements ItemRequest.Listener {
	final Audioplayer_1600055258_8ef317e123 activity;
	final AudioItem item;

	Audioplayer_1600055258_8ef317e123$16(Audioplayer_1600055258_8ef317e123 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResponse(ItemResponse response) {
		activity.onTrackLoaded(item, response);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only the messages for these two codes are kept.
		if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE) {
			activity.trackInfoError = message;
		}
	}
}
