package com.weldania.lguipankterbaruofln;

/**
 * Opens dialog 2 with only the item's title and location. Unlike the null-trackInfo case in
 * Audioplayer_1600054910_ed96bed768$17, refreshTrackInfoView runs before the fields are set.
 */
final class Audioplayer_1600054910_ed96bed768$18
  implements Runnable
{
  final Audioplayer_1600054910_ed96bed768 activity;
  final AudioItem item;

  Audioplayer_1600054910_ed96bed768$18(Audioplayer_1600054910_ed96bed768 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.cancelTrackInfoRequest();
    activity.refreshTrackInfoView();
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackLocation = item.location;
    activity.applyTrackInfo();
    activity.showTrackInfo = true;
    activity.showDialog(2);
  }
}
