/*
 * Copies track metadata delivered to this listener, plus the title and location of the held
 * AudioItem, into the owning activity's track fields, then closes dialog 3 and shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class AudioItemInfoListener implements TrackInfoListener {
    final Audioplayer_1600055194_7f87389d17 outer;
    final AudioItem item;

    AudioItemInfoListener(Audioplayer_1600055194_7f87389d17 dapActivity, AudioItem audioItem) {
        this.outer = dapActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackTitle = this.item.title;
        // A null result still opens the dialog, with the artist, album and comment left as empty
        // strings rather than null.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackComment = trackInfo.comment;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackComment = "";
        }
        this.outer.trackDetails = "";
        this.outer.trackLocation = this.item.location;
        this.outer.updateTrackInfo();
        this.outer.trackInfoShown = true;
        // Refreshing after all fields are assigned lets the dialog pick up the new values.
        this.outer.refreshTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
