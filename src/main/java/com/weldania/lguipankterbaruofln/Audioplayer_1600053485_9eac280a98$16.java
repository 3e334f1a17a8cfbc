/*
 * Result listener for a TrackLoader request. On success it passes the loaded TrackFormat and the
 * AudioItem it was created for to the activity's onTrackLoaded. For OFFLINE or NO_FILE errors it
 * stores the message in the activity's lastErrorMessage, and any other error code is ignored.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053485_9eac280a98$16
implements TrackLoader.ResultListener {
  
  Audioplayer_1600053485_9eac280a98$16 ( Audioplayer_1600053485_9eac280a98 activity, AudioItem audioItem) {

    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(TrackFormat trackFormat) {
    activity.onTrackLoaded(audioItem, trackFormat);
  }

  @Override
  public final void onError(String message, int code) {
    if (code == TrackLoader.OFFLINE) {
      activity.lastErrorMessage = message;
    } else if (code == TrackLoader.NO_FILE) {
      activity.lastErrorMessage = message;
    }
  }

  final Audioplayer_1600053485_9eac280a98 activity;
  final AudioItem audioItem;
}
