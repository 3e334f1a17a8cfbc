/*
 * Handles the answer to a track-info request for one AudioItem. It closes dialog 3, cancels the
 * request, fills the activity's info fields, applies them, refreshes the view and then shows
 * dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class AudioplayerActivity$17 implements TrackInfoListener {
	final AudioplayerActivity activity;
	final AudioItem audioItem;
	      AudioplayerActivity$17(final AudioplayerActivity activity,
										    final AudioItem audioItem
											) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	@Override public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.infoTitle = audioItem.title;
		// A null TrackInfo still shows the dialog, with artist, album and genre left blank; title
		// and path always come from the AudioItem.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoPath = audioItem.path;
		activity.applyTrackInfo();
		activity.trackInfoAvailable = true;
		activity.refreshTrackInfoView();
		activity.showDialog(2);
	}
}
