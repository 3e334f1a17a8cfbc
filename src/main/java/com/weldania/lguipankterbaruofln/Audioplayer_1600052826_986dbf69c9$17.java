package com.weldania.lguipankterbaruofln;

/**
 * When track info arrives, closes dialog 3, fills the detail fields from the item and the info,
 * then opens dialog 2.
 */
final class Audioplayer_1600052826_986dbf69c9$17
implements TrackInfoListener {
    final Audioplayer_1600052826_986dbf69c9 this$0;
    final AudioItem val$item;

    Audioplayer_1600052826_986dbf69c9$17(Audioplayer_1600052826_986dbf69c9 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audioplayer_1600052826_986dbf69c9.access$5300(this.this$0);
        this.this$0.detailTitle = this.val$item.title;
        // A null info still shows the details, with artist, album and year left empty.
        if (info != null) {
            this.this$0.detailArtist = info.artist;
            this.this$0.detailAlbum = info.album;
            this.this$0.detailYear = info.year;
        } else {
            this.this$0.detailArtist = "";
            this.this$0.detailAlbum = "";
            this.this$0.detailYear = "";
        }
        // The comment is always cleared, even when info is present.
        this.this$0.detailComment = "";
        this.this$0.detailFileName = this.val$item.fileName;
        Audioplayer_1600052826_986dbf69c9.access$5100(this.this$0);
        this.this$0.detailsShown = true;
        Audioplayer_1600052826_986dbf69c9.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
