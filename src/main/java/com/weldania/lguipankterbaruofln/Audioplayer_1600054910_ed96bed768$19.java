/*
 * Closes dialog 3 and shows a long toast on the activity saying the track info could not be
 * fetched.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600054910_ed96bed768$19
  implements Runnable
{
  final Audioplayer_1600054910_ed96bed768 activity;

  Audioplayer_1600054910_ed96bed768$19(Audioplayer_1600054910_ed96bed768 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
