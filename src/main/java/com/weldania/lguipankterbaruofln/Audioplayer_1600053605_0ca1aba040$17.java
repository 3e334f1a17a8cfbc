/*
 * Fills the owner's track fields from a track info reply, closes dialog 3, and opens dialog 2 to
 * show them.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053605_0ca1aba040$17 implements TrackInfoListener {
  final Audioplayer_1600053605_0ca1aba040 owner;
  final AudioItem item;

  Audioplayer_1600053605_0ca1aba040$17(Audioplayer_1600053605_0ca1aba040 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // dialog 3 is the progress dialog, dialog 2 the track info dialog
    owner.removeDialog(3);
    owner.cancelTrackInfoRequest();
    owner.trackTitle = item.title;
    // A null reply still opens the dialog, with artist, album and genre blank.
    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackGenre = trackInfo.genre;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
    }
    owner.trackComment = "";
    owner.trackLocation = item.location;
    // Fields are all set before applyTrackInfo and the refresh, so the dialog shows this item's
    // values.
    owner.applyTrackInfo();
    owner.trackInfoRequested = true;
    owner.refreshTrackInfoView();
    owner.showDialog(2);
  }
}
