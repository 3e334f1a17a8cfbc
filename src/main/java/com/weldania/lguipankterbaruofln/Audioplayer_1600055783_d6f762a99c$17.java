package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055783_d6f762a99c$17 implements TrackInfoListener {	
	Audioplayer_1600055783_d6f762a99c$17(final Audioplayer_1600055783_d6f762a99c context, final AudioItem a) {
		this.this$0 = context;
		this.val$a = a;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		
		Audioplayer_1600055783_d6f762a99c.access$5300(this.this$0);
        
		this.this$0.trackTitle = this.val$a.title;
		
		// Title and description always come from the audio item; the other fields come only from
		// info.
		if (info != null) {
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackGenre = info.genre;
		} else {
			// Null info clears these fields, so values from an earlier track are not shown.
			this.this$0.trackArtist = this.this$0.trackAlbum = this.this$0.trackGenre = "";
		}		
        
        this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$a.description;
        
        Audioplayer_1600055783_d6f762a99c.access$5100(this.this$0);
		this.this$0.trackInfoShown = true;
        Audioplayer_1600055783_d6f762a99c.access$5500(this.this$0);
         
        this.this$0.showDialog(2);
	}
	
	final Audioplayer_1600055783_d6f762a99c this$0;
	final AudioItem val$a;
}
