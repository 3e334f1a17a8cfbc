/*
 * Fills the owner's info fields for the captured item with only its title and path, leaving the
 * rest blank, then shows dialog 2. Unlike the reply listener, it refreshes the view before the
 * fields are set and applied.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055944_b597dbf0d2$18 implements Runnable {
    final Audioplayer_1600055944_b597dbf0d2 owner;
    private final AudioItem audioItem;

    Audioplayer_1600055944_b597dbf0d2$18(Audioplayer_1600055944_b597dbf0d2 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoRequest();
        this.owner.refreshTrackInfoView();
        this.owner.infoTitle = this.audioItem.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.audioItem.path;
        this.owner.applyTrackInfo();
        this.owner.infoRequested = true;
        this.owner.showDialog(2);
    }
}
