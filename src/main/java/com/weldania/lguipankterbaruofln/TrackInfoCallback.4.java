/*
 * Fills the activity's track info fields from the item and the received tags, then marks them
 * ready and shows dialog 2 after removing dialog 3.
 */
package com.weldania.lguipankterbaruofln;

final class TrackInfoCallback implements TrackInfoListener {

	final AudioplayerActivity outer;
	final AudioItem item;

	TrackInfoCallback(AudioplayerActivity activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.updateTrackInfoDuration();
		outer.trackInfoFileName = item.fileName;
		// A null info blanks title, artist and album instead of failing.
		if (info != null) {
			outer.trackInfoTitle = info.title;
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
		} else {
			outer.trackInfoTitle = "";
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
		}
		outer.trackInfoComment = "";
		outer.trackInfoTrackType = item.trackType;
		outer.updateTrackInfoTrackType();
		outer.trackInfoReady = true;
		outer.updateTrackInfoSize();
		outer.showDialog(2);
	}
}
