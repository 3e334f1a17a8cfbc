package com.weldania.lguipankterbaruofln;

final class AudioplayerActivity$16
  implements TrackLoader.ResultListener
{
  final AudioplayerActivity activity;
  final AudioItem item;
  
  AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(LoadResult loadResult)
  {
    AudioplayerActivity.access$3300(activity, item, loadResult);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 replace trackStatusMessage; any other code is ignored.
    if ((code == -3) || (code == -1)) {
      activity.trackStatusMessage = message;
    }
  }
}
