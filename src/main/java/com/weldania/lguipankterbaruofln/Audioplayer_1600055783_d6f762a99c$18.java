package com.weldania.lguipankterbaruofln;

/**
 * Path for when no track info is available: everything except title and description is blanked.
 * Unlike the listener path, refreshTrackInfoView runs before the fields are set.
 */
final class Audioplayer_1600055783_d6f762a99c$18 implements Runnable {	
	Audioplayer_1600055783_d6f762a99c$18(final Audioplayer_1600055783_d6f762a99c context, final AudioItem a) {
		this.activity = context;
		this.item = a;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		
		this.activity.cancelTrackInfoRequest();
        this.activity.refreshTrackInfoView();
        
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = this.activity.trackAlbum = this.activity.trackGenre = this.activity.trackComment = "";
        this.activity.trackDescription = this.item.description;
        
        this.activity.applyTrackInfo();
        
        this.activity.trackInfoShown = true;
         
        this.activity.showDialog(2);
	}
	
	final Audioplayer_1600055783_d6f762a99c activity;
	final AudioItem item;
}
