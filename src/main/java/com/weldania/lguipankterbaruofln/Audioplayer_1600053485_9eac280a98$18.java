/*
 * Runnable that shows dialog 2 with only the AudioItem's title and path filled in, leaving artist,
 * album, year and comment empty. It follows the same steps as the track-info listener with a null
 * result, except that here the view is refreshed before the fields are set.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053485_9eac280a98$18
implements Runnable {
  
  Audioplayer_1600053485_9eac280a98$18 ( Audioplayer_1600053485_9eac280a98 activity, AudioItem audioItem) {

    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.cancelTrackInfoRequest();
    activity.refreshTrackInfoView();
    activity.trackTitle = audioItem.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackComment = "";
    activity.trackPath = audioItem.path;
    activity.applyTrackInfo();
    activity.trackInfoShown= true;
    activity.showDialog(2);
  }

  final Audioplayer_1600053485_9eac280a98 activity;
  final AudioItem audioItem;
}
