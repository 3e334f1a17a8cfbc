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
	 * callback, which runs access$5500 after the fields are set.
	 */
	public final void run() {

		outer.removeDialog(3);

		Audioplayer_1600055995_9c13afda76.access$5300(outer);
		Audioplayer_1600055995_9c13afda76.access$5500(outer);

		outer.mediaInfoName = item.name;	
		outer.mediaInfoArtist = "";
		outer.mediaInfoTitle = "";
		outer.mediaInfoAlbum = "";
		outer.mediaInfoComment = "";
		outer.mediaInfoUrl = item.url;
		Audioplayer_1600055995_9c13afda76.access$5100(outer);
		outer.mediaInfoShown = true;
		outer.showDialog(2);
	}
}
