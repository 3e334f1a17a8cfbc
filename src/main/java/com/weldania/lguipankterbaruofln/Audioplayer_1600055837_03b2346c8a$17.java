/*
 * Fills the owner's track info fields for one AudioItem once the info arrives, after removing
 * dialog 3 and cancelling the pending request, and then shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055837_03b2346c8a$17
  implements TrackInfoListener
{
  final Audioplayer_1600055837_03b2346c8a owner;

  final AudioItem item;

  Audioplayer_1600055837_03b2346c8a$17(Audioplayer_1600055837_03b2346c8a activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.cancelTrackInfoRequest();
    owner.trackInfoName = item.name;
    // Without info, the title, artist and album are emptied so no values from an earlier track
    // remain.
    if (trackInfo != null)
    {
      owner.trackInfoTitle = trackInfo.title;
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
    }
    else
    {
      owner.trackInfoTitle = "";
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
    }
    owner.trackInfoComment = "";
    owner.trackInfoUrl = item.url;
    owner.applyTrackInfo();
    // trackInfoReady is set after applyTrackInfo and before the view refresh.
    owner.trackInfoReady = true;
    owner.refreshTrackInfoView();
    owner.showDialog(2);
  }
}
