package com.weldania.lguipankterbaruofln;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity this$0;
	final AudioItem audioItem;
		  AudioplayerActivity$18(final AudioplayerActivity this$0,
											final AudioItem audioItem
											) {
		this.this$0 = this$0;
		this.audioItem = audioItem;
	}
	/**
	 * Shows the info dialog with only title and path. Unlike the listener, it refreshes the view
	 * before the fields and trackInfoAvailable are set.
	 */
	@Override public final void run() {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		this$0.refreshTrackInfoView();
		this$0.infoTitle = audioItem.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoPath = audioItem.path;
		this$0.applyTrackInfo();
		this$0.trackInfoAvailable = true;
		this$0.showDialog(2);
	}
}
