/*
 * Passes the outcome of one item's track load to the player: a result goes to onTrackLoaded, and
 * an error only updates lastError.
 */
package com.weldania.lguipankterbaruofln;

final class AudioplayerTrackCallback implements TrackLoader.ResultListener {
  final Audioplayer_1600054074_4615d2424f player;
  final AudioItem item;

  AudioplayerTrackCallback(final Audioplayer_1600054074_4615d2424f player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override public void onResult(final LoadResult result) {
    player.onTrackLoaded(item, result);
  }

  @Override public void onError(final String error, final int errorCode) {
    // Only OFFLINE and NO_FILE codes are stored; any other error code is dropped with no effect on
    // the player.
    if (errorCode == TrackLoader.OFFLINE || errorCode == TrackLoader.NO_FILE) {
      player.lastError = error;
    }
  }
}
