/*
 * Opens the activity's dialog 2 for an AudioItem without fetched metadata, showing only its title
 * and location.
 */
package com.weldania.lguipankterbaruofln;

final class AudioItemShowRunnable implements Runnable {
    final Audioplayer_1600055194_7f87389d17 outer;
    final AudioItem item;

    AudioItemShowRunnable(Audioplayer_1600055194_7f87389d17 dapActivity, AudioItem audioItem) {
        this.outer = dapActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        // The refresh happens before the fields below are set, so the dialog sees the values left
        // by resetTrackInfo.
        this.outer.refreshTrackInfoDialog();
        this.outer.trackTitle = this.item.title;
        // No metadata is known on this path, so artist, album, comment and details are blanked.
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackComment = "";
        this.outer.trackDetails = "";
        this.outer.trackLocation = this.item.location;
        this.outer.updateTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }
}
