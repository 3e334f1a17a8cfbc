/*
 * Handles track info arriving for one item. It closes dialog 3, cancels the outstanding request
 * and fills the activity's info fields from the TrackInfo, or with empty strings when it is null.
 * It then shows dialog 2. Title and url always come from the item, and the comment is always
 * empty.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054385_e5966826e0$17 implements TrackInfoListener {

    final AudioItem item;
    final Audioplayer_1600054385_e5966826e0 activity;


    @Override
    public final void onInfoLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.infoTitle = item.title;
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        // Called only after every info field is set, and before the view refresh and the dialog.
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoView();
        activity.showDialog(2);
    }

    Audioplayer_1600054385_e5966826e0$17(Audioplayer_1600054385_e5966826e0 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
