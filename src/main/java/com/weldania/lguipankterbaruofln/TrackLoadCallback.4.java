/*
 * Passes a track load result, together with the item it was made for, to the player's
 * doLiveTrackResult, and keeps some status messages.
 */
package com.weldania.lguipankterbaruofln;

final class TrackLoadCallback implements TrackLoader.ResultListener {
  final Audioplayer_1600055385_9020ba14d3 player;
  final AudioItem item;

  TrackLoadCallback(Audioplayer_1600055385_9020ba14d3 audioplayer, AudioItem audioitem) {
    player = audioplayer;
    item = audioitem;
  }

  @Override
  public final void onResult(LoadResult loadresult) {
    player.doLiveTrackResult(item, loadresult);
  }

  @Override
  public final void onStatus(String message, int code) {
    // Only OFFLINE and NO_FILE messages are stored in lastStatusMessage; all other codes are
    // ignored.
    if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE)
      player.lastStatusMessage = message;
  }
}
