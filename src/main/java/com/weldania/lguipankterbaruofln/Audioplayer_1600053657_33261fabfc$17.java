/*
 * Handles a track-info reply for one item. It closes dialog 3, drops the pending request and fills
 * the activity's info fields from the reply, or with empty strings when the reply is null. It then
 * applies them, marks the info ready, refreshes the view and shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053657_33261fabfc$17 implements com.weldania.lguipankterbaruofln.TrackInfoLoader.TrackInfoListener {

  final Audioplayer_1600053657_33261fabfc owner;
  final AudioItem item;

  Audioplayer_1600053657_33261fabfc$17(Audioplayer_1600053657_33261fabfc activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(final com.weldania.lguipankterbaruofln.TrackInfo info) {
    owner.removeDialog(3);
    owner.cancelTrackInfoRequest();
    owner.infoType = item.type;
    if (info != null) {
      owner.infoTitle = info.title;
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
    } else {
      owner.infoTitle = "";
      owner.infoArtist = "";
      owner.infoAlbum = "";
    }
    // The comment field is cleared whether or not info arrived.
    owner.infoComment = "";
    owner.infoPath = item.path;
    owner.applyTrackInfo();
    owner.trackInfoReady = true;
    owner.refreshTrackInfoView();
    owner.showDialog(2);
  }

}
