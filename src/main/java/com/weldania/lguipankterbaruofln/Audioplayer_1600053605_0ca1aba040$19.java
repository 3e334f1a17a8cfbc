/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600053605_0ca1aba040$19 implements Runnable {
  final Audioplayer_1600053605_0ca1aba040 owner;

  Audioplayer_1600053605_0ca1aba040$19(Audioplayer_1600053605_0ca1aba040 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
