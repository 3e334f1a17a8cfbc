/*
 * Listener that forwards a track load result to its owner and keeps the text of selected load
 * messages as the owner's load error message.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053605_0ca1aba040$16 implements TrackLoader.ResultListener {
  final Audioplayer_1600053605_0ca1aba040 owner;
  final AudioItem item;

  Audioplayer_1600053605_0ca1aba040$16(Audioplayer_1600053605_0ca1aba040 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result) {
    // Passes the item captured at construction so the owner knows which track finished.
    owner.onTrackLoaded(item, result);
  }

  @Override
  public final void onMessage(String message, int messageId) {
    // only these two message codes are kept as the load error
    if (messageId == TrackLoader.OFFLINE || messageId == TrackLoader.NO_FILE) {
      owner.loadErrorMessage = message;
    }
  }
}
