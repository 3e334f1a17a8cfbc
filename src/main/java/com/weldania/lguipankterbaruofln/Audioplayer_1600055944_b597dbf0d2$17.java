/*
 * Handles a track-info reply for one captured audio item. It removes dialog 3, cancels the pending
 * request and fills the owner's info fields: title and path come from the item, while artist,
 * album and genre come from trackInfo, or are blank if it is null. It then applies and refreshes
 * the info and shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055944_b597dbf0d2$17 implements TrackInfoListener {
    final Audioplayer_1600055944_b597dbf0d2 owner;
    private final AudioItem audioItem;

    Audioplayer_1600055944_b597dbf0d2$17(Audioplayer_1600055944_b597dbf0d2 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoRequest();
        this.owner.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoPath = this.audioItem.path;
        this.owner.applyTrackInfo();
        this.owner.infoRequested = true;
        this.owner.refreshTrackInfoView();
        this.owner.showDialog(2);
    }
}
