/*
 * Receives the track info looked up for one AudioItem. It removes dialog 3, cancels the activity's
 * pending request, and fills the activity's track fields with the item's title and path. Artist,
 * album and year come from the result, or are empty strings when the result is null, and the
 * comment is always cleared. It then applies the info, marks it shown, refreshes the view and
 * shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053485_9eac280a98$17
implements TrackInfoListener {
  
  Audioplayer_1600053485_9eac280a98$17 ( Audioplayer_1600053485_9eac280a98 activity, AudioItem audioItem) {

    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.cancelTrackInfoRequest();
    activity.trackTitle = audioItem.title;
    if ( trackInfo != null ) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackComment = "";

    activity.trackPath = audioItem.path;
    activity.applyTrackInfo();
    activity.trackInfoShown= true;
    activity.refreshTrackInfoView();
    activity.showDialog(2);
  }

  final Audioplayer_1600053485_9eac280a98 activity;
  final AudioItem audioItem;
}
