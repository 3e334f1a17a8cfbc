package com.weldania.lguipankterbaruofln;

/**
 * Fills the track info fields for one AudioItem, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1600054443_155f7d3bed$17 implements TrackInfoListener {
    final Audioplayer_1600054443_155f7d3bed this$0;
    final AudioItem val$a;

    Audioplayer_1600054443_155f7d3bed$17(Audioplayer_1600054443_155f7d3bed mediaplayer, AudioItem audioItem) {
        this.this$0 = mediaplayer;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1600054443_155f7d3bed.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        // A null result leaves artist, album and year empty. Title and description always come
        // from the item, and the comment is always cleared.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoComment = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audioplayer_1600054443_155f7d3bed.access$5100(this.this$0);
        // Set before showDialog so the dialog finds the fields ready.
        this.this$0.trackInfoReady = true;
        Audioplayer_1600054443_155f7d3bed.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
