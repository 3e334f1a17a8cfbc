package com.weldania.lguipankterbaruofln;

final class AudioplayerActivity$17 implements TrackInfoListener {
	final AudioplayerActivity this$0;
	final AudioItem audioItem;
	      AudioplayerActivity$17(final AudioplayerActivity this$0,
										    final AudioItem audioItem
											) {
		this.this$0 = this$0;
		this.audioItem = audioItem;
	}
	/**
	 * Info fields fall back to empty strings when trackInfo is null. trackInfoAvailable is set
	 * after applyTrackInfo and before the view refresh, so the refresh sees it.
	 */
	@Override public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoRequest();
		this$0.infoTitle = audioItem.title;
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = audioItem.path;
		this$0.applyTrackInfo();
		this$0.trackInfoAvailable = true;
		this$0.refreshTrackInfoView();
		this$0.showDialog(2);
	}
}
