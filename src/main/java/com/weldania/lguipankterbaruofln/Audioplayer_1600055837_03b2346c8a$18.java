/*
 * Fallback for one AudioItem: clears dialog 3 and the pending request, fills the owner's track
 * info with only the item's name and URL, leaving the other details empty, and shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055837_03b2346c8a$18
  implements Runnable
{
  final Audioplayer_1600055837_03b2346c8a owner;

  final AudioItem item;

  Audioplayer_1600055837_03b2346c8a$18(Audioplayer_1600055837_03b2346c8a activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.cancelTrackInfoRequest();
    // Here the view is refreshed before the fields are filled and trackInfoReady is set.
    owner.refreshTrackInfoView();
    owner.trackInfoName = item.name;
    owner.trackInfoTitle = "";
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoComment = "";
    owner.trackInfoUrl = item.url;
    owner.applyTrackInfo();
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }
}
