package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055258_8ef317e123$17 implements TrackInfoListener {
	final Audioplayer_1600055258_8ef317e123 this$0;
	final AudioItem val$item;

	Audioplayer_1600055258_8ef317e123$17(Audioplayer_1600055258_8ef317e123 activity,
			AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this$0.removeDialog(3);
		Audioplayer_1600055258_8ef317e123.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		// A null info sets artist, album and genre to empty strings, so values from an earlier
		// track are not shown.
		if (info != null) {
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoGenre = info.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// The comment is always cleared; only the title and path come from the item.
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audioplayer_1600055258_8ef317e123.access$5100(this$0);
		this$0.trackInfoRequested = true;
		Audioplayer_1600055258_8ef317e123.access$5500(this$0);
		this$0.showDialog(2);
	}
}
