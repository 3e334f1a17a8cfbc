/*
 * Passes track-load callbacks for one AudioItem to the activity. A result goes to onTrackLoaded,
 * and a message is kept only when its code is OFFLINE or NO_FILE.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054910_ed96bed768$16
  implements TrackLoader.ResultListener
{
  final Audioplayer_1600054910_ed96bed768 activity;
  final AudioItem item;

  Audioplayer_1600054910_ed96bed768$16(Audioplayer_1600054910_ed96bed768 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    activity.onTrackLoaded(item, result);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    if ((code == TrackLoader.OFFLINE) || (code == TrackLoader.NO_FILE))
      activity.trackLoadMessage = message;
  }
}
