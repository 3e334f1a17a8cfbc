/*
 * Fallback for when no track details are available: removes dialog 3 and hides the loading dialog.
 * It clears the track info, sets the title and URL from the item with empty artist, album, genre
 * and extra, then shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055492_7b18583747$18 implements Runnable {
    final Audioplayer_1600055492_7b18583747 activity;
    final AudioItem item;

    Audioplayer_1600055492_7b18583747$18(Audioplayer_1600055492_7b18583747 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1600055492_7b18583747.hideLoadingDialog(this.activity);
        Audioplayer_1600055492_7b18583747.clearTrackInfo(this.activity);
        this.activity.trackName = this.item.title;
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.genre = "";
        this.activity.extra = "";
        this.activity.trackUrl = this.item.url;
        Audioplayer_1600055492_7b18583747.updateTrackInfoViews(this.activity);
        // Unlike the TrackInfo listener, this path calls clearTrackInfo and skips
        // refreshTrackInfoView.
        this.activity.showInfo = true;
        this.activity.showDialog(2);
    }
}
