package com.weldania.lguipankterbaruofln;

/**
 * Keeps the activity and the item together, so each response is handed back with the item it was
 * requested for.
 */
final class Audioplayer_1600055258_8ef317e123$16 implements ItemRequest.Listener {
	final Audioplayer_1600055258_8ef317e123 this$0;
	final AudioItem val$item;

	Audioplayer_1600055258_8ef317e123$16(Audioplayer_1600055258_8ef317e123 activity,
			AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onResponse(ItemResponse response) {
		Audioplayer_1600055258_8ef317e123.access$3300(this$0, val$item, response);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only the messages for these two codes are kept.
		if (code == -3 || code == -1) {
			// Any other code leaves an earlier trackInfoError unchanged.
			this$0.trackInfoError = message;
		}
	}
}
