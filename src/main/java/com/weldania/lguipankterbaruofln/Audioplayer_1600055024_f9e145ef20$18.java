package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055024_f9e145ef20$18 implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1600055024_f9e145ef20 this$0;

    Audioplayer_1600055024_f9e145ef20$18(Audioplayer_1600055024_f9e145ef20 audioplayer, AudioItem item) {
        super();
        this$0 = audioplayer;
        val$item = item;
    }

    @Override
    public final void run() {
        // Path without track info: only title and description are filled, all other fields are
        // left empty.
        this$0.removeDialog(3);
        Audioplayer_1600055024_f9e145ef20.access$5300(this$0);
        Audioplayer_1600055024_f9e145ef20.access$5500(this$0);

        this$0.infoTitle = val$item.title;

        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;

        Audioplayer_1600055024_f9e145ef20.access$5100(this$0);
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }
}
