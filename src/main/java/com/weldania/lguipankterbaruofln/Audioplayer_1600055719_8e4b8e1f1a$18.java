package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055719_8e4b8e1f1a$18 implements Runnable {

    final AudioItem audioItem;
    final Audioplayer_1600055719_8e4b8e1f1a activity;

    /**
     * Same as the track-info path, except that the metadata is always empty and refreshTrackInfoView
     * runs before the fields are set.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.refreshTrackInfoView();
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = audioItem.path;
        activity.applyTrackInfo();
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }

    Audioplayer_1600055719_8e4b8e1f1a$18(Audioplayer_1600055719_8e4b8e1f1a activity, AudioItem audioitem) {
        this.activity = activity;
        audioItem = audioitem;
    }
}
