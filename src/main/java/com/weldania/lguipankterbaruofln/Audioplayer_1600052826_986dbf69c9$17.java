/*
 * Fills the activity's detail fields for one AudioItem when track info arrives, then swaps dialog
 * 3 for dialog 2. Title and file name come from the item. Artist, album and year come from the
 * info, or are empty when it is null. The comment is always empty.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600052826_986dbf69c9$17
implements TrackInfoListener {
    final Audioplayer_1600052826_986dbf69c9 activity;
    final AudioItem item;

    Audioplayer_1600052826_986dbf69c9$17(Audioplayer_1600052826_986dbf69c9 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        this.activity.detailTitle = this.item.title;
        if (info != null) {
            this.activity.detailArtist = info.artist;
            this.activity.detailAlbum = info.album;
            this.activity.detailYear = info.year;
        } else {
            this.activity.detailArtist = "";
            this.activity.detailAlbum = "";
            this.activity.detailYear = "";
        }
        this.activity.detailComment = "";
        this.activity.detailFileName = this.item.fileName;
        // applyTrackInfo runs only after every detail field is set, and detailsShown is raised
        // before the view refresh and the dialog.
        this.activity.applyTrackInfo();
        this.activity.detailsShown = true;
        this.activity.refreshTrackInfoView();
        this.activity.showDialog(2);
    }
}
