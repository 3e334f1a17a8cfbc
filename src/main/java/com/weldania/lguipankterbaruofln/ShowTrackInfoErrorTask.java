/*
 * Closes dialog 3 on the player and shows a long toast with the unable_to_get_track_info string.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
  final Audioplayer_1600055385_9020ba14d3 player;

  ShowTrackInfoErrorTask(Audioplayer_1600055385_9020ba14d3 audioplayer) {
    player = audioplayer;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
