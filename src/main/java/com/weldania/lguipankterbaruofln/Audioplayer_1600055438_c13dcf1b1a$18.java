/*
 * Clears dialog 3 and the pending track info request, then shows dialog 2 with only the item's
 * title and location filled in and the other fields empty.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055438_c13dcf1b1a$18 implements Runnable {
  final Audioplayer_1600055438_c13dcf1b1a activity;
  final AudioItem item;

  Audioplayer_1600055438_c13dcf1b1a$18(Audioplayer_1600055438_c13dcf1b1a activity, AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    // Shows the same dialog as a null track info result, but calls refreshTrackInfoView before the
    // fields are filled.
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    this.activity.refreshTrackInfoView();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.location;
    // applyTrackInfo runs after every field is set, so it sees empty strings rather than values
    // left from an earlier item.
    this.activity.applyTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
