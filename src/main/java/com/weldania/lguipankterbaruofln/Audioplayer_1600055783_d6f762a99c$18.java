package com.weldania.lguipankterbaruofln;

/**
 * Path for when no track info is available: everything except title and description is blanked.
 * Unlike the listener path, access$5500 runs before the fields are set.
 */
final class Audioplayer_1600055783_d6f762a99c$18 implements Runnable {	
	Audioplayer_1600055783_d6f762a99c$18(final Audioplayer_1600055783_d6f762a99c context, final AudioItem a) {
		this.this$0 = context;
		this.val$a = a;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		
		Audioplayer_1600055783_d6f762a99c.access$5300(this.this$0);
        Audioplayer_1600055783_d6f762a99c.access$5500(this.this$0);
        
        this.this$0.trackTitle = this.val$a.title;
        this.this$0.trackArtist = this.this$0.trackAlbum = this.this$0.trackGenre = this.this$0.trackComment = "";
        this.this$0.trackDescription = this.val$a.description;
        
        Audioplayer_1600055783_d6f762a99c.access$5100(this.this$0);
        
        this.this$0.trackInfoShown = true;
         
        this.this$0.showDialog(2);
	}
	
	final Audioplayer_1600055783_d6f762a99c this$0;
	final AudioItem val$a;
}
