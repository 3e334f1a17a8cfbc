/*
 * Fallback Runnable that leaves the same track fields as the $17 listener does for a null
 * TrackInfo. Here, though, refreshTrackInfoView runs before the fields are reset, while the
 * listener refreshes after applying them.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053715_9856758d5a$18 implements Runnable {
    final Audioplayer_1600053715_9856758d5a outer;
    final AudioItem item;

    Audioplayer_1600053715_9856758d5a$18(final Audioplayer_1600053715_9856758d5a activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();

        outer.refreshTrackInfoView();

        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackFile = item.file;
        outer.applyTrackInfo();
        outer.showTrackInfo = true;

        outer.showDialog(2);
    }
}
