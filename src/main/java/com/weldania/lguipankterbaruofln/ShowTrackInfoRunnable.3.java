/*
 * Fills the activity's track fields for an item without fetched metadata: it removes dialog 3,
 * resets the position, leaves artist, album, genre and comment empty, takes the title and URL from
 * the item, then shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class ShowTrackInfoRunnable implements Runnable {
  private final Audioplayer_1600055543_9e31d05417 activity;
  private final AudioItem item;

  ShowTrackInfoRunnable(Audioplayer_1600055543_9e31d05417 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void run() {
    activity.removeDialog(3);
    activity.turnOffTrackCacheDecorator();

    activity.resetTrackPosition();

    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackUrl = item.url;
    activity.calculateTimePlayed();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
