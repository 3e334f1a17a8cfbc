/*
 * Fallback that closes dialog 3, cancels the info request, and opens dialog 2 with only the item's
 * title and location.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053605_0ca1aba040$18 implements Runnable {
  final Audioplayer_1600053605_0ca1aba040 owner;
  final AudioItem item;

  Audioplayer_1600053605_0ca1aba040$18(Audioplayer_1600053605_0ca1aba040 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.cancelTrackInfoRequest();
    owner.refreshTrackInfoView();
    owner.trackTitle = item.title;
    // Artist, album, genre and comment are blanked because no track info is available here.
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackGenre = "";
    owner.trackComment = "";
    owner.trackLocation = item.location;
    owner.applyTrackInfo();
    owner.trackInfoRequested = true;
    owner.showDialog(2);
  }
}
