package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055492_7b18583747$18 implements Runnable {
    final Audioplayer_1600055492_7b18583747 outer$0;
    final AudioItem var$item;

    Audioplayer_1600055492_7b18583747$18(Audioplayer_1600055492_7b18583747 activity, AudioItem audioItem) {
        this.outer$0 = activity;
        this.var$item = audioItem;
    }

    @Override
    public final void run() {
        this.outer$0.removeDialog(3);
        Audioplayer_1600055492_7b18583747.hideLoadingDialog(this.outer$0);
        // Fallback when no track info is available: the item's title and URL are shown with blank
        // metadata.
        Audioplayer_1600055492_7b18583747.clearTrackInfo(this.outer$0);
        this.outer$0.trackName = this.var$item.title;
        this.outer$0.artist = "";
        this.outer$0.album = "";
        this.outer$0.genre = "";
        this.outer$0.extra = "";
        this.outer$0.trackUrl = this.var$item.url;
        Audioplayer_1600055492_7b18583747.updateTrackInfoViews(this.outer$0);
        this.outer$0.showInfo = true;
        // Shown last, after the fields are set, the same as in the track-info listener.
        this.outer$0.showDialog(2);
    }
}
