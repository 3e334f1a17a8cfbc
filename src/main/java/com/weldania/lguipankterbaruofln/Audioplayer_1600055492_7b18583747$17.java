package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055492_7b18583747$17 implements TrackInfoListener {
    final Audioplayer_1600055492_7b18583747 outer$0;
    final AudioItem var$item;

    Audioplayer_1600055492_7b18583747$17(Audioplayer_1600055492_7b18583747 activity, AudioItem audioItem) {
        this.outer$0 = activity;
        this.var$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog rather than dismiss, so dialog 3 is rebuilt the next time it is shown.
        this.outer$0.removeDialog(3);
        Audioplayer_1600055492_7b18583747.hideLoadingDialog(this.outer$0);
        // Title and URL come from the item, so they are set even when trackInfo is null.
        this.outer$0.trackName = this.var$item.title;
        if (trackInfo != null) {
            this.outer$0.artist = trackInfo.artist;
            this.outer$0.album = trackInfo.album;
            this.outer$0.genre = trackInfo.genre;
        } else {
            // Blank values keep fields from the previous track from showing.
            this.outer$0.artist = "";
            this.outer$0.album = "";
            this.outer$0.genre = "";
        }
        this.outer$0.extra = "";
        this.outer$0.trackUrl = this.var$item.url;
        Audioplayer_1600055492_7b18583747.updateTrackInfoViews(this.outer$0);
        this.outer$0.showInfo = true;
        Audioplayer_1600055492_7b18583747.refreshTrackInfoView(this.outer$0);
        // Dialog 2 is shown only after every field is assigned and showInfo is set.
        this.outer$0.showDialog(2);
    }
}
