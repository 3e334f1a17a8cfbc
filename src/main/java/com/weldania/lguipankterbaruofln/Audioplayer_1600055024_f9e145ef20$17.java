package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055024_f9e145ef20$17 implements TrackInfoListener {
    final Audioplayer_1600055024_f9e145ef20 this$0;
    final AudioItem val$item;

    Audioplayer_1600055024_f9e145ef20$17(Audioplayer_1600055024_f9e145ef20 audioplayer, AudioItem item) {
        super();
        this$0 = audioplayer;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 opens with the gathered info.
        this$0.removeDialog(3);
        Audioplayer_1600055024_f9e145ef20.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The comment is always cleared; TrackInfo supplies none here.
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1600055024_f9e145ef20.access$5100(this$0);
        this$0.trackInfoLoaded = true;
        Audioplayer_1600055024_f9e145ef20.access$5500(this$0);
        this$0.showDialog(2);
    }
}
