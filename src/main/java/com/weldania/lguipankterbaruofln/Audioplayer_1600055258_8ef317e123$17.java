/*
 * Receives track info for one AudioItem and fills the activity's info fields, using empty strings
 * for artist, album and genre when info is null and always clearing the comment. It removes dialog
 * 3 and drops the pending request first, then applies and refreshes the info, marks it requested
 * and shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055258_8ef317e123$17 implements TrackInfoListener {
	final Audioplayer_1600055258_8ef317e123 activity;
	final AudioItem item;

	Audioplayer_1600055258_8ef317e123$17(Audioplayer_1600055258_8ef317e123 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.cancelTrackInfoRequest();
		activity.infoTitle = item.title;
		if (info != null) {
			activity.infoArtist = info.artist;
			activity.infoAlbum = info.album;
			activity.infoGenre = info.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.path;
		activity.applyTrackInfo();
		activity.trackInfoRequested = true;
		activity.refreshTrackInfoView();
		activity.showDialog(2);
	}
}
