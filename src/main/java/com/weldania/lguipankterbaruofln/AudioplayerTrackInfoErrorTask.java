/*
 * A Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorTask implements Runnable {
  final Audioplayer_1600054074_4615d2424f player;

  AudioplayerTrackInfoErrorTask(final Audioplayer_1600054074_4615d2424f player) {
    this.player = player;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
