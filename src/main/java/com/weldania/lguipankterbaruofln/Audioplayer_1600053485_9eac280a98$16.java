package com.weldania.lguipankterbaruofln;

/**
 * Passes the loaded track format for this audio item to the outer activity.
 */
final class Audioplayer_1600053485_9eac280a98$16
implements TrackLoader.ResultListener {
  
  Audioplayer_1600053485_9eac280a98$16 ( Audioplayer_1600053485_9eac280a98 this$0, AudioItem audioItem) {

    this.this$0 = this$0;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(TrackFormat trackFormat) {
    Audioplayer_1600053485_9eac280a98.access$3300(this$0, audioItem, trackFormat);
  }

  /**
   * Only error codes -3 and -1 record the message; all other codes are ignored.
   */
  @Override
  public final void onError(String string, int n) {
    if (n == -3) {
      this$0.lastErrorMessage = string;
    } else if (n == -1) {
      this$0.lastErrorMessage = string;
    }
  }

  final Audioplayer_1600053485_9eac280a98 this$0;
  final AudioItem audioItem;
}
