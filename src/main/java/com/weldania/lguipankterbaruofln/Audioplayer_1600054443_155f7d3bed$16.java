/*
 * Receives a track load result and passes it, with the audio item captured at construction, to the
 * activity; on an error it only records the filename for the two loader error codes checked.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054443_155f7d3bed$16 implements TrackLoader.ResultListener {
    final Audioplayer_1600054443_155f7d3bed activity;
    final AudioItem item;

    Audioplayer_1600054443_155f7d3bed$16(Audioplayer_1600054443_155f7d3bed mediaplayer, AudioItem audioItem) {
        this.activity = mediaplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        // The captured item tells the activity which track this result belongs to.
        this.activity.onTrackLoaded(this.item, result);
    }

    @Override
    public final void onError(String filename, int loaderError) {
        // the file name is only kept for loader errors -3 and -1
        if (loaderError == TrackLoader.OFFLINE || loaderError == TrackLoader.NO_FILE) {
            this.activity.errorFilename = filename;
        }
    }
}
