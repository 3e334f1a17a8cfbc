package com.weldania.lguipankterbaruofln;

/**
 * Used when no track info is available: dialog 2 shows only title and path, with every other field
 * blank. Unlike the listener, access$5500 runs before the fields are set.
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
        Audioplayer_1600054232_9bffccfa51.access$5300(activity);
        Audioplayer_1600054232_9bffccfa51.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoComment = "";
        activity.trackInfoPath = item.path;
        Audioplayer_1600054232_9bffccfa51.access$5100(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }

}
