package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055719_8e4b8e1f1a$17 implements TrackInfoListener {

    final AudioItem val$audioItem;
    final Audioplayer_1600055719_8e4b8e1f1a this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1600055719_8e4b8e1f1a.access$5300(this$0);
        // The title and path always come from the item, not from trackinfo.
        this$0.trackTitle = val$audioItem.title;
        // A null trackinfo clears the metadata, so values from a previous track are never shown.
        // The comment is always cleared.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackPath = val$audioItem.path;
        Audioplayer_1600055719_8e4b8e1f1a.access$5100(this$0);
        // The flag is set before access$5500 and before dialog 2 is shown.
        this$0.trackInfoShown = true;
        Audioplayer_1600055719_8e4b8e1f1a.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1600055719_8e4b8e1f1a$17(Audioplayer_1600055719_8e4b8e1f1a audioplayer_1600055719_8e4b8e1f1a, AudioItem audioitem) {
        this$0 = audioplayer_1600055719_8e4b8e1f1a;
        val$audioItem = audioitem;
    }
}
