package com.weldania.lguipankterbaruofln;

/**
 * Used when no track info is available: dialog 2 shows only title and path, with every other field
 * blank. Unlike the listener, refreshTrackInfoView runs before the fields are set.
 */
final class Audioplayer_1600054232_9bffccfa51$18 implements Runnable {

    final Audioplayer_1600054232_9bffccfa51 activity;
    final AudioItem item;

    Audioplayer_1600054232_9bffccfa51$18 (
        final Audioplayer_1600054232_9bffccfa51 activity,
        final AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.refreshTrackInfoView();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoPath = item.path;
        activity.applyTrackInfo();
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }

}
