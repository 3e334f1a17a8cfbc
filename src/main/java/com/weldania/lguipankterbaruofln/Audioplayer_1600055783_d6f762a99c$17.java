/*
 * Fills the activity's track fields when track info arrives and then shows the info dialog. Title
 * and description always come from the captured item and the comment is always blank, while
 * artist, album and genre come from the info or are blanked when it is null.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055783_d6f762a99c$17 implements TrackInfoListener {	
	Audioplayer_1600055783_d6f762a99c$17(final Audioplayer_1600055783_d6f762a99c context, final AudioItem a) {
		this.activity = context;
		this.item = a;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		
		this.activity.cancelTrackInfoRequest();
        
		// The title comes from the item even when info is present.
		this.activity.trackTitle = this.item.title;
		
		if (info != null) {
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackGenre = info.genre;
		} else {
			this.activity.trackArtist = this.activity.trackAlbum = this.activity.trackGenre = "";
		}		
        
        this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        
        // The fields are applied before refreshTrackInfoView, so the refreshed view shows the
        // values set above.
        this.activity.applyTrackInfo();
		this.activity.trackInfoShown = true;
        this.activity.refreshTrackInfoView();
         
        this.activity.showDialog(2);
	}
	
	final Audioplayer_1600055783_d6f762a99c activity;
	final AudioItem item;
}
