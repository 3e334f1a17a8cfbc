/*
 * When track info for one item arrives, closes dialog 3, cancels the request, fills the activity's
 * track fields and opens dialog 2 to show them.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054910_ed96bed768$17
  implements TrackInfoListener
{
  final Audioplayer_1600054910_ed96bed768 activity;
  final AudioItem item;

  Audioplayer_1600054910_ed96bed768$17(Audioplayer_1600054910_ed96bed768 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.cancelTrackInfoRequest();
    activity.trackTitle = item.title;
    // Title and location always come from the item. A null trackInfo clears artist, album and
    // genre to empty strings.
    if (trackInfo != null)
    {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackGenre = trackInfo.genre;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackLocation = item.location;
    // applyTrackInfo runs only after every field has been assigned.
    activity.applyTrackInfo();
    activity.showTrackInfo = true;
    activity.refreshTrackInfoView();
    activity.showDialog(2);
  }
}
