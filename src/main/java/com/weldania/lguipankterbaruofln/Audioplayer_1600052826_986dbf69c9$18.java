package com.weldania.lguipankterbaruofln;

/**
 * Shows the details with only the title and file name, clearing every other field. Dialog 3 is
 * removed first.
 */
final class Audioplayer_1600052826_986dbf69c9$18
implements Runnable {
    final Audioplayer_1600052826_986dbf69c9 this$0;
    final AudioItem val$item;

    Audioplayer_1600052826_986dbf69c9$18(Audioplayer_1600052826_986dbf69c9 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1600052826_986dbf69c9.access$5300(this.this$0);
        // Here access$5500 runs before the fields are filled, whereas the track-info path calls it
        // afterward.
        Audioplayer_1600052826_986dbf69c9.access$5500(this.this$0);
        this.this$0.detailTitle = this.val$item.title;
        this.this$0.detailArtist = "";
        this.this$0.detailAlbum = "";
        this.this$0.detailYear = "";
        this.this$0.detailComment = "";
        this.this$0.detailFileName = this.val$item.fileName;
        Audioplayer_1600052826_986dbf69c9.access$5100(this.this$0);
        this.this$0.detailsShown = true;
        this.this$0.showDialog(2);
    }
}
