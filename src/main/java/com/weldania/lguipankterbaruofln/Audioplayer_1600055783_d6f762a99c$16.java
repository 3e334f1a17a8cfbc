package com.weldania.lguipankterbaruofln;

/**
 * Binds the audio item captured when the load started, so the result is matched to that item.
 */
final class Audioplayer_1600055783_d6f762a99c$16 implements TrackLoader.ResultListener {	
	Audioplayer_1600055783_d6f762a99c$16(final Audioplayer_1600055783_d6f762a99c context, final AudioItem a) {
		this.this$0 = context;
		this.val$a = a;
	}

	@Override
	public final void onLoadResult(LoadResult r) {
		Audioplayer_1600055783_d6f762a99c.access$3300(this.this$0, this.val$a, r);
	}

	@Override
	public final void onMessage(String message, int type) {
		// Only message types -3 and -1 are kept; every other type is ignored.
		if ((type == -3) || (type == -1)) {
			this.this$0.errorMessage = message;
		}
	}
	
	final Audioplayer_1600055783_d6f762a99c this$0;
	final AudioItem val$a;
}
