/*
 * Fills the activity's track info with only the item's title and description, blanking artist,
 * album, year and comment, and then shows dialog 2, for cases where no lookup result is used.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054443_155f7d3bed$18 implements Runnable {
    final Audioplayer_1600054443_155f7d3bed activity;
    final AudioItem item;

    Audioplayer_1600054443_155f7d3bed$18(Audioplayer_1600054443_155f7d3bed mediaplayer, AudioItem audioItem) {
        this.activity = mediaplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        // The view is refreshed here before the fields are set, unlike the listener that handles a
        // real result.
        this.activity.refreshTrackInfoView();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
