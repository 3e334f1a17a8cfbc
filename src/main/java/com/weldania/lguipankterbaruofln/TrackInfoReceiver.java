/*
 * Track-info callback: removes dialog 3, copies the title and URL from the item and the artist,
 * album and genre from the received info, updates the played time and position, then shows dialog
 * 2.
 */
package com.weldania.lguipankterbaruofln;

final class TrackInfoReceiver implements TrackInfoListener {
  private final Audioplayer_1600055543_9e31d05417 activity;
  private final AudioItem item;

  TrackInfoReceiver(Audioplayer_1600055543_9e31d05417 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onTrackInfo(TrackInfo ti) {
    activity.removeDialog(3);
    activity.turnOffTrackCacheDecorator();
    activity.trackTitle = item.title;
    // A null info gives empty strings instead of nulls for the three metadata fields.
    if (ti != null) {
      activity.trackArtist = ti.artist;
      activity.trackAlbum = ti.album;
      activity.trackGenre = ti.genre;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackUrl = item.url;
    activity.calculateTimePlayed();
    activity.showingTrackInfo = true;
    activity.resetTrackPosition();

    activity.showDialog(2);
  }
}
