/*
 * A Runnable that shows the track-info dialog using only the item's own title and description and
 * clears the artist, album, genre and comment fields. It first removes dialog 3, cancels any
 * pending request and dismisses the info dialog.
 */
package com.weldania.lguipankterbaruofln;

final class ReloadTrackInfoTask implements Runnable {
	final Audioplayer_1600054126_9cd9a33876 owner;
	final AudioItem item;

	ReloadTrackInfoTask(Audioplayer_1600054126_9cd9a33876 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1600054126_9cd9a33876.cancelTrackInfoRequest(owner);
		Audioplayer_1600054126_9cd9a33876.dismissTrackInfoDialog(owner);
		
		AudioItem audioItem = item;
		Audioplayer_1600054126_9cd9a33876 act = owner;
		
		act.infoTitle = audioItem.title;
		// Blanked so that values from a previously shown track do not appear in the dialog.
		act.infoArtist = "";
		act.infoAlbum = "";
		act.infoGenre = "";
		act.infoComment = "";
		act.infoDescription = audioItem.description;
		
		Audioplayer_1600054126_9cd9a33876.updateTrackInfoDialog(act);
		act.trackInfoVisible = true;
		act.showDialog(2);
	}
}
