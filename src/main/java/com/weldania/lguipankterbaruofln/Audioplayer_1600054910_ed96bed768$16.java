package com.weldania.lguipankterbaruofln;

/**
 * Only messages with code -3 or -1 are stored. Any other code leaves trackLoadMessage as it was.
 */
final class Audioplayer_1600054910_ed96bed768$16
  implements TrackLoader.ResultListener
{
  final Audioplayer_1600054910_ed96bed768 this$0;
  final AudioItem val$item;

  Audioplayer_1600054910_ed96bed768$16(Audioplayer_1600054910_ed96bed768 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    Audioplayer_1600054910_ed96bed768.access$3300(this$0, val$item, result);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    if ((code == -3) || (code == -1))
      this$0.trackLoadMessage = message;
  }
}
