/*
 * Closes dialog 3, cancels the pending request, fills the activity's track-info fields from the
 * result and then shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054232_9bffccfa51$17 implements TrackInfoListener {

    final Audioplayer_1600054232_9bffccfa51 activity;
    final AudioItem item;

    Audioplayer_1600054232_9bffccfa51$17(final Audioplayer_1600054232_9bffccfa51 activity,
    		                                 final AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and genre blank; the comment
        // field is always blank.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoGenre = trackInfo.genre;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoGenre = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoPath = item.path;
        // All fields are set before applyTrackInfo and the refresh, so both see the new values.
        activity.applyTrackInfo();
        activity.trackInfoShown = true;
        activity.refreshTrackInfoView();
        activity.showDialog(2);
    }

}
