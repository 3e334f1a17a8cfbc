/*
 * Closes dialog 3 and tells the user in a long Toast that the track info could not be fetched.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600055837_03b2346c8a$19
  implements Runnable
{
  final Audioplayer_1600055837_03b2346c8a owner;

  Audioplayer_1600055837_03b2346c8a$19(Audioplayer_1600055837_03b2346c8a activity)
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
