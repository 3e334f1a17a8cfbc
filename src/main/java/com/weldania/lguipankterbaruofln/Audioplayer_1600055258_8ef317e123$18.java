package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055258_8ef317e123$18 implements Runnable {
	final Audioplayer_1600055258_8ef317e123 activity;
	final AudioItem item;

	Audioplayer_1600055258_8ef317e123$18(Audioplayer_1600055258_8ef317e123 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as the TrackInfoListener with a null info, except that refreshTrackInfoView is
		// called before the fields are filled.
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.refreshTrackInfoView();
		activity.infoTitle = item.title;
		// Only the title and path are known here; every other field is set to empty.
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		activity.applyTrackInfo();
		activity.trackInfoRequested = true;
		activity.showDialog(2);
	}
}
