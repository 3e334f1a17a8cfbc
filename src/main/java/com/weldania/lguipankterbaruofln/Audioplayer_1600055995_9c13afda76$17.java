/*
 * Fills the outer object's media-info fields from a track-info reply for the captured AudioItem,
 * then applies them and shows dialog 2 after removing dialog 3 and cancelling the pending request.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055995_9c13afda76$17 implements TrackInfoListener {

	private final Audioplayer_1600055995_9c13afda76 outer;

	private final AudioItem item;

	Audioplayer_1600055995_9c13afda76$17(
			Audioplayer_1600055995_9c13afda76 outer,
			AudioItem item) {

		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		outer.removeDialog(3);

		outer.cancelTrackInfoRequest();

		outer.mediaInfoName = item.name;	
		// A null reply still opens the dialog, with artist, title and album set to empty strings.
		if (trackInfo != null) {
			outer.mediaInfoArtist = trackInfo.artist;
			outer.mediaInfoTitle = trackInfo.title;
			outer.mediaInfoAlbum = trackInfo.album;
		}
		else {
			outer.mediaInfoArtist = "";
			outer.mediaInfoTitle = "";
			outer.mediaInfoAlbum = "";
		}

		outer.mediaInfoComment = "";

		outer.mediaInfoUrl = item.url;

		outer.applyTrackInfo();

		outer.mediaInfoShown = true;

		outer.refreshTrackInfoView();

		outer.showDialog(2);
	}
}
