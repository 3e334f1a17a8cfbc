/*
 * Fills the activity's track-info fields once a lookup answers, taking title and description from
 * the audio item and artist, album and year from the result, then shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054443_155f7d3bed$17 implements TrackInfoListener {
    final Audioplayer_1600054443_155f7d3bed activity;
    final AudioItem item;

    Audioplayer_1600054443_155f7d3bed$17(Audioplayer_1600054443_155f7d3bed mediaplayer, AudioItem audioItem) {
        this.activity = mediaplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the pending request cancelled before the fields change.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoRequest();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfo();
        // Marked ready after applyTrackInfo, so the refresh that follows sees complete data.
        this.activity.trackInfoReady = true;
        this.activity.refreshTrackInfoView();
        this.activity.showDialog(2);
    }
}
