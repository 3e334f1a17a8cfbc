package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055719_8e4b8e1f1a$18 implements Runnable {

    final AudioItem val$audioItem;
    final Audioplayer_1600055719_8e4b8e1f1a this$0;

    /**
     * Same as the track-info path, except that the metadata is always empty and access$5500 runs
     * before the fields are set.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1600055719_8e4b8e1f1a.access$5300(this$0);
        Audioplayer_1600055719_8e4b8e1f1a.access$5500(this$0);
        this$0.trackTitle = val$audioItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackPath = val$audioItem.path;
        Audioplayer_1600055719_8e4b8e1f1a.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    Audioplayer_1600055719_8e4b8e1f1a$18(Audioplayer_1600055719_8e4b8e1f1a audioplayer_1600055719_8e4b8e1f1a, AudioItem audioitem) {
        this$0 = audioplayer_1600055719_8e4b8e1f1a;
        val$audioItem = audioitem;
    }
}
