/*
 * Fallback that fills the activity's track info from the item alone, leaving artist, album, year
 * and comment blank, then shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055024_f9e145ef20$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1600055024_f9e145ef20 activity;

    Audioplayer_1600055024_f9e145ef20$18(Audioplayer_1600055024_f9e145ef20 audioplayer, AudioItem item) {
        activity = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        // The view is refreshed here before the fields are filled and trackInfoLoaded is set.
        activity.refreshTrackInfoView();

        activity.infoTitle = item.title;

        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;

        activity.applyTrackInfo();
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
