/*
 * Fills the activity's track info fields for one item and shows dialog 2 after closing dialog 3
 * and cancelling the pending request. Title and location always come from the item; artist, album
 * and year come from the result, or are empty strings when it is null; the comment is always
 * empty.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055438_c13dcf1b1a$17 implements TrackInfoListener {
  final Audioplayer_1600055438_c13dcf1b1a activity;
  final AudioItem item;

  Audioplayer_1600055438_c13dcf1b1a$17(Audioplayer_1600055438_c13dcf1b1a activity, AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override // TrackInfoListener
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoRequest();
    this.activity.infoTitle = this.item.title;
    if (trackInfo != null) {
      this.activity.infoArtist = trackInfo.artist;
      this.activity.infoAlbum = trackInfo.album;
      this.activity.infoYear = trackInfo.year;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoLocation = this.item.location;
    this.activity.applyTrackInfo();
    this.activity.showingTrackInfo = true;
    // The view is refreshed only after the fields are set and applied, so it shows this item's
    // values.
    this.activity.refreshTrackInfoView();
    this.activity.showDialog(2);
  }
}
