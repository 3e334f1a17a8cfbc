/*
 * Closes dialog 3 and shows a long toast reporting that the track info could not be fetched.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600053657_33261fabfc$19 implements java.lang.Runnable {

  final Audioplayer_1600053657_33261fabfc owner;

  Audioplayer_1600053657_33261fabfc$19(Audioplayer_1600053657_33261fabfc activity)
  {
    owner = activity;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }

}
