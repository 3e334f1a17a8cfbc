package com.weldania.lguipankterbaruofln;

/**
 * Passes a loader's result to the player, together with the item captured when the callback was
 * created.
 */
final class TrackLoadCallback implements TrackLoader.ResultListener {
  final Audioplayer_1600055385_9020ba14d3 player;
  final AudioItem val$item;

  TrackLoadCallback(Audioplayer_1600055385_9020ba14d3 audioplayer, AudioItem audioitem) {
    player = audioplayer;
    val$item = audioitem;
  }

  @Override
  public final void onResult(LoadResult loadresult) {
    player.doLiveTrackResult(val$item, loadresult);
  }

  @Override
  public final void onStatus(String s, int code) {
    // Only codes -3 and -1 store the message; all other codes are ignored.
    if (code == -3 || code == -1)
      player.lastStatusMessage = s;
  }
}
