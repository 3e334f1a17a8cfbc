package com.weldania.lguipankterbaruofln;

/**
* <p>Closes the progress dialog and shows the track info dialog with only the
* audio item's own data, leaving the other track info fields empty.
* </p>
*/
final class Audioplayer_1600055322_dec576c5c4$18 implements Runnable {

    final Audioplayer_1600055322_dec576c5c4 outer;

    final AudioItem item;

    Audioplayer_1600055322_dec576c5c4$18(
            final Audioplayer_1600055322_dec576c5c4 activity,
            final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.refreshTrackInfoView();

        outer.trackName = item.name;
        outer.albumName = "";
        outer.artistName = "";
        outer.year = "";
        outer.trackExtra = "";
        outer.duration = item.duration;
        outer.applyTrackInfo();
        outer.hasTrackInfo = true;
        outer.showDialog(2);
    }

}
