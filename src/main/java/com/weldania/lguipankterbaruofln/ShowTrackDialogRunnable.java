/*
 * Fills the activity's track info fields from the item alone, blanking the tag fields, then marks
 * the info ready and shows dialog 2 after removing dialog 3.
 */
package com.weldania.lguipankterbaruofln;

final class ShowTrackDialogRunnable implements Runnable {

	final AudioplayerActivity outer;
	final AudioItem item;

	ShowTrackDialogRunnable(AudioplayerActivity activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.updateTrackInfoDuration();
		outer.updateTrackInfoSize();
		outer.trackInfoFileName = item.fileName;
		outer.trackInfoTitle = "";
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoComment = "";
		outer.trackInfoTrackType = item.trackType;
		outer.updateTrackInfoTrackType();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
