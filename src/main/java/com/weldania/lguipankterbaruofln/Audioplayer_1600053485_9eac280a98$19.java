/*
 * Runnable that removes dialog 3 and shows a long Toast with the unable_to_get_track_info string
 * in place of track details.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600053485_9eac280a98$19
implements Runnable {
  
  Audioplayer_1600053485_9eac280a98$19 ( Audioplayer_1600053485_9eac280a98 activity) {

    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audioplayer_1600053485_9eac280a98 activity;
}
