/*
 * Fallback that shows dialog 2 with only the item's title and url, blank artist, album, year and
 * comment, after closing dialog 3 and cancelling the request. Unlike the TrackInfo listener, it
 * refreshes the view before filling the fields and setting showingTrackInfo.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054385_e5966826e0$18 implements Runnable {

    final AudioItem item;
    final Audioplayer_1600054385_e5966826e0 activity;


    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.refreshTrackInfoView();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audioplayer_1600054385_e5966826e0$18(Audioplayer_1600054385_e5966826e0 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
}
