package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055258_8ef317e123$18 implements Runnable {
	final Audioplayer_1600055258_8ef317e123 this$0;
	final AudioItem val$item;

	Audioplayer_1600055258_8ef317e123$18(Audioplayer_1600055258_8ef317e123 activity,
			AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		// Same steps as the TrackInfoListener with a null info, except that access$5500 is called
		// before the fields are filled.
		this$0.removeDialog(3);
		Audioplayer_1600055258_8ef317e123.access$5300(this$0);
		Audioplayer_1600055258_8ef317e123.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		// Only the title and path are known here; every other field is set to empty.
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audioplayer_1600055258_8ef317e123.access$5100(this$0);
		this$0.trackInfoRequested = true;
		this$0.showDialog(2);
	}
}
