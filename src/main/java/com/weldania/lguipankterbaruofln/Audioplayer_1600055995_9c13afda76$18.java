package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055995_9c13afda76$18 implements Runnable {

	private final Audioplayer_1600055995_9c13afda76 outer;

	private final AudioItem item;

	Audioplayer_1600055995_9c13afda76$18(
			Audioplayer_1600055995_9c13afda76 outer,
			AudioItem item) {

		this.outer = outer;
		this.item = item;
	}

	/**
	 * This fallback fills only the name and url and leaves the rest empty, unlike the track-info
	 * callback, which runs refreshTrackInfoView after the fields are set.
	 */
	public final void run() {

		outer.removeDialog(3);

		outer.cancelTrackInfoRequest();
		outer.refreshTrackInfoView();

		outer.mediaInfoName = item.name;	
		outer.mediaInfoArtist = "";
		outer.mediaInfoTitle = "";
		outer.mediaInfoAlbum = "";
		outer.mediaInfoComment = "";
		outer.mediaInfoUrl = item.url;
		outer.applyTrackInfo();
		outer.mediaInfoShown = true;
		outer.showDialog(2);
	}
}
