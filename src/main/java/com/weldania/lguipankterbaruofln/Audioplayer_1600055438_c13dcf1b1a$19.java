package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055438_c13dcf1b1a$19 implements Runnable {
  final Audioplayer_1600055438_c13dcf1b1a activity;

  Audioplayer_1600055438_c13dcf1b1a$19(Audioplayer_1600055438_c13dcf1b1a activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed and nothing else is shown besides the toast.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
