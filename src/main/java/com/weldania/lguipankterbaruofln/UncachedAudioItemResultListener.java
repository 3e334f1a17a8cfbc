/*
 * Binds one audio item to a loader callback: a successful result is passed with its item to the
 * activity's itemLoaded(). Errors change nothing except lastErrorMessage, and any other code
 * leaves the earlier message in place.
 */
package com.weldania.lguipankterbaruofln;

final class UncachedAudioItemResultListener implements TrackLoader.ResultListener {
  private final Audioplayer_1600055543_9e31d05417 activity;
  private final AudioItem item;

  UncachedAudioItemResultListener(Audioplayer_1600055543_9e31d05417 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onLoaded(LoadResult result) {
    activity.itemLoaded(item, result);
  }

  @Override
  public void onError(String msg, int error) {
    // only these two error codes keep their message
    if (error == TrackLoader.OFFLINE || error == TrackLoader.NO_FILE) {
      activity.lastErrorMessage = msg;
    }
  }
}
