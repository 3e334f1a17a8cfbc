/*
 * Forwards a source resolver's result for one audio item to the activity's onTrackLoaded. An error
 * whose code is OFFLINE or NO_FILE stores its message in the activity's failedSource, and other
 * errors are dropped.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055438_c13dcf1b1a$16 implements SourceResolver.ResultListener {
  final Audioplayer_1600055438_c13dcf1b1a activity;
  final AudioItem item;

  Audioplayer_1600055438_c13dcf1b1a$16(Audioplayer_1600055438_c13dcf1b1a activity, AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }

  @Override // ResultListener
  public final void onResult(LoadResult loadResult) {
    this.activity.onTrackLoaded(this.item, loadResult);
  }

  @Override // ResultListener
  public final void onError(String message, int code) {
    if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE) {
      this.activity.failedSource = message;
    }
  }
}
