/*
 * Callback that fills the activity's track fields from the track info it receives, using empty
 * strings when none arrived, then applies them, refreshes the view and shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055719_8e4b8e1f1a$17 implements TrackInfoListener {

    final AudioItem audioItem;
    final Audioplayer_1600055719_8e4b8e1f1a activity;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        // The title and the path always come from the audio item, never from trackinfo.
        activity.trackTitle = audioItem.title;
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        // The comment is cleared in both cases, since trackinfo supplies none here.
        activity.trackComment = "";
        activity.trackPath = audioItem.path;
        activity.applyTrackInfo();
        // The flag is set before refreshTrackInfoView and before dialog 2 is shown.
        activity.trackInfoShown = true;
        activity.refreshTrackInfoView();
        activity.showDialog(2);
    }

    Audioplayer_1600055719_8e4b8e1f1a$17(Audioplayer_1600055719_8e4b8e1f1a activity, AudioItem audioitem) {
        this.activity = activity;
        audioItem = audioitem;
    }
}
