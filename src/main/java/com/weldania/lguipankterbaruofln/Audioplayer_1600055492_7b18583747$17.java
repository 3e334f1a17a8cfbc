/*
 * Fills the activity's track fields from the item and the fetched TrackInfo, then updates the
 * views and shows dialog 2. Dialog 3 is removed and the loading dialog hidden first.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055492_7b18583747$17 implements TrackInfoListener {
    final Audioplayer_1600055492_7b18583747 activity;
    final AudioItem item;

    Audioplayer_1600055492_7b18583747$17(Audioplayer_1600055492_7b18583747 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1600055492_7b18583747.hideLoadingDialog(this.activity);
        this.activity.trackName = this.item.title;
        // A null TrackInfo gives empty artist, album and genre, so values from an earlier track
        // are overwritten rather than kept.
        if (trackInfo != null) {
            this.activity.artist = trackInfo.artist;
            this.activity.album = trackInfo.album;
            this.activity.genre = trackInfo.genre;
        } else {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
        }
        this.activity.extra = "";
        // All fields, including the URL, are assigned before updateTrackInfoViews and
        // showDialog(2) are called.
        this.activity.trackUrl = this.item.url;
        Audioplayer_1600055492_7b18583747.updateTrackInfoViews(this.activity);
        this.activity.showInfo = true;
        Audioplayer_1600055492_7b18583747.refreshTrackInfoView(this.activity);
        this.activity.showDialog(2);
    }
}
