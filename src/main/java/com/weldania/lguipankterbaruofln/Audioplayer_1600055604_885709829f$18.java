/*
 * Replaces dialog 3 with dialog 2 for the captured item, using blank title, artist, album and
 * comment, with path and duration taken from the item. Unlike $17, prepareTrackInfoDialog runs
 * before the fields are filled.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055604_885709829f$18 implements Runnable {
	final Audioplayer_1600055604_885709829f outer;
	final AudioItem item;

	Audioplayer_1600055604_885709829f$18 (Audioplayer_1600055604_885709829f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog (3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.infoPath = item.path;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoDuration = item.duration;
		outer.applyTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
