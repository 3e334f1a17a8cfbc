/*
 * Forwards a track load's result for one item to the owning activity. For an offline or
 * missing-file status it stores the message in the activity's errorMessage; other status codes are
 * ignored.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053657_33261fabfc$16 implements com.weldania.lguipankterbaruofln.TrackLoader.ResultListener {

  final Audioplayer_1600053657_33261fabfc owner;
  final AudioItem item;

  Audioplayer_1600053657_33261fabfc$16(Audioplayer_1600053657_33261fabfc activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(final com.weldania.lguipankterbaruofln.TrackLoader.LoadResult result) {
    owner.onTrackLoaded(item, result);
  }

  @Override
  public final void onStatus(final String msg, final int code) {
    if (code == TrackLoader.OFFLINE) {
      owner.errorMessage = msg;
    } else if (code == TrackLoader.NO_FILE) {
      owner.errorMessage = msg;
    }
  }

}
