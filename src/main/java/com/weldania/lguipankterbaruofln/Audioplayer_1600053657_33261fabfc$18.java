/*
 * Runs when no track info will arrive for the item. It closes dialog 3, cancels the request and
 * fills the info fields with only the item's type and path, leaving the text empty. It then marks
 * the info ready and shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053657_33261fabfc$18 implements java.lang.Runnable {

  final Audioplayer_1600053657_33261fabfc owner;
  final AudioItem item;

  Audioplayer_1600053657_33261fabfc$18(Audioplayer_1600053657_33261fabfc activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.cancelTrackInfoRequest();
    owner.refreshTrackInfoView();
    owner.infoType = item.type;
    owner.infoTitle = "";
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoComment = "";
    owner.infoPath = item.path;
    owner.applyTrackInfo();
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }

}
