/*
 * Handles arrived track info. It closes dialog 3, cancels the pending request, fills the
 * activity's track fields from the item and the info, applies them, refreshes the view and then
 * shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053715_9856758d5a$17 implements TrackInfoListener {
    final Audioplayer_1600053715_9856758d5a outer;
    final AudioItem item;

    Audioplayer_1600053715_9856758d5a$17(final Audioplayer_1600053715_9856758d5a activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();

        outer.trackTitle = item.title;

        // A null TrackInfo blanks the artist, album and genre, but the title and file still come
        // from the item.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }

        outer.trackComment = "";

        outer.trackFile = item.file;
        outer.applyTrackInfo();
        outer.showTrackInfo = true;

        outer.refreshTrackInfoView();

        outer.showDialog(2);
    }
}
