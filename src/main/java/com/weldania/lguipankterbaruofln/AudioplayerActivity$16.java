/*
 * Passes a track load's result to the activity along with the item the load was started for, and
 * copies the loader's status message onto the activity for the offline and missing-file codes
 * only.
 */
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
    activity.onTrackLoaded(item, loadResult);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    // Only OFFLINE and NO_FILE replace trackStatusMessage; any other code is ignored.
    if ((code == TrackLoader.OFFLINE) || (code == TrackLoader.NO_FILE)) {
      activity.trackStatusMessage = message;
    }
  }
}
