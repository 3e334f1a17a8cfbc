/*
 * Ends a track-info request without any TrackInfo. It closes dialog 3 and cancels the request,
 * then blanks artist, album, genre and comment while keeping the AudioItem's title and path.
 * Finally it marks the info available and shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem audioItem;
		  AudioplayerActivity$18(final AudioplayerActivity activity,
											final AudioItem audioItem
											) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	@Override public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.refreshTrackInfoView();
		activity.infoTitle = audioItem.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPath = audioItem.path;
		activity.applyTrackInfo();
		activity.trackInfoAvailable = true;
		activity.showDialog(2);
	}
}
