/*
 * Removes dialog 3, then fills the outer player's track-info fields from the delivered info, or
 * with empty strings when info is null. Path and duration always come from the captured item, and
 * the comment is always blank. Dialog 2 is shown after the fields are applied and track info is
 * marked as showing.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055604_885709829f$17 implements TrackInfoListener {
	final Audioplayer_1600055604_885709829f outer;
	final AudioItem item;

	Audioplayer_1600055604_885709829f$17 (Audioplayer_1600055604_885709829f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (TrackInfo info) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.infoPath = item.path;
		if (info != null) {
			outer.infoTitle = info.title;
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
		} else {
			outer.infoTitle = outer.infoArtist = outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoDuration = item.duration;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
