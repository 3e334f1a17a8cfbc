/*
 * Fills the activity's track info fields for one item once details arrive, then closes dialog 3
 * and shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055024_f9e145ef20$17 implements TrackInfoListener {
    final Audioplayer_1600055024_f9e145ef20 activity;
    final AudioItem item;

    Audioplayer_1600055024_f9e145ef20$17(Audioplayer_1600055024_f9e145ef20 audioplayer, AudioItem item) {
        activity = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.infoTitle = item.title;
        // A null trackInfo blanks artist, album and year; the title and description always come
        // from the item, and the comment is always blank.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.applyTrackInfo();
        // The flag is set before the view refresh and dialog 2, whereas the fallback runnable
        // refreshes first.
        activity.trackInfoLoaded = true;
        activity.refreshTrackInfoView();
        activity.showDialog(2);
    }
}
