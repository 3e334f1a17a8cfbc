/*
 * A callback that fills the owner's track-info fields when info arrives: artist, album and genre
 * come from the info, or are empty strings when it is null, and title and description always come
 * from the item. It then updates the dialog, marks it visible, dismisses the old one and shows
 * dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audioplayer_1600054126_9cd9a33876 owner;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audioplayer_1600054126_9cd9a33876 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audioplayer_1600054126_9cd9a33876.cancelTrackInfoRequest(owner);
		
		AudioItem audioItem = item;
		Audioplayer_1600054126_9cd9a33876 act = owner;
		
		act.infoTitle = audioItem.title;
		
		if (info != null) {
			act.infoArtist = info.artist;
			act.infoAlbum = info.album;
			act.infoGenre = info.genre;
		}
		else {
			act.infoArtist = "";
			act.infoAlbum = "";
			act.infoGenre = "";
		}
		
		act.infoComment = "";
		act.infoDescription = audioItem.description;
		
		Audioplayer_1600054126_9cd9a33876.updateTrackInfoDialog(act);
		owner.trackInfoVisible = true;
		Audioplayer_1600054126_9cd9a33876.dismissTrackInfoDialog(act);
		act.showDialog(2);
	}
}
