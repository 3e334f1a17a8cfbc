/*
 * Error path for track info: removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  private final Audioplayer_1600055543_9e31d05417 activity;

  TrackInfoErrorRunnable(Audioplayer_1600055543_9e31d05417 activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
