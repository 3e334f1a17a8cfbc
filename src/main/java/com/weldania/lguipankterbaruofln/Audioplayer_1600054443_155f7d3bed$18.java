package com.weldania.lguipankterbaruofln;

/**
 * Fallback when no track info is available. It shows dialog 2 with only the item's title and
 * description, and leaves every other field empty.
 */
final class Audioplayer_1600054443_155f7d3bed$18 implements Runnable {
    final Audioplayer_1600054443_155f7d3bed this$0;
    final AudioItem val$a;

    Audioplayer_1600054443_155f7d3bed$18(Audioplayer_1600054443_155f7d3bed mediaplayer, AudioItem audioItem) {
        this.this$0 = mediaplayer;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1600054443_155f7d3bed.access$5300(this.this$0);
        Audioplayer_1600054443_155f7d3bed.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audioplayer_1600054443_155f7d3bed.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
