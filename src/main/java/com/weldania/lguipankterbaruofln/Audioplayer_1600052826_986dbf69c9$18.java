/*
 * Performs the same dialog swap as the track-info callback for one AudioItem, but without any
 * track info. Only title and file name come from the item, while artist, album, year and comment
 * are emptied before dialog 2 is shown.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600052826_986dbf69c9$18
implements Runnable {
    final Audioplayer_1600052826_986dbf69c9 activity;
    final AudioItem item;

    Audioplayer_1600052826_986dbf69c9$18(Audioplayer_1600052826_986dbf69c9 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        // Here refreshTrackInfoView runs before the fields are filled, whereas the track-info path
        // calls it afterward.
        this.activity.refreshTrackInfoView();
        this.activity.detailTitle = this.item.title;
        this.activity.detailArtist = "";
        this.activity.detailAlbum = "";
        this.activity.detailYear = "";
        this.activity.detailComment = "";
        this.activity.detailFileName = this.item.fileName;
        // applyTrackInfo sees the emptied fields here, not values left over from an earlier track.
        this.activity.applyTrackInfo();
        this.activity.detailsShown = true;
        this.activity.showDialog(2);
    }
}
