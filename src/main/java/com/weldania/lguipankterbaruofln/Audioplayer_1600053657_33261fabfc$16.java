package com.weldania.lguipankterbaruofln;

/**
 * Result listener bound to one item, which is passed back with each result.
 */
final class Audioplayer_1600053657_33261fabfc$16 implements com.weldania.lguipankterbaruofln.TrackLoader.ResultListener {

  final Audioplayer_1600053657_33261fabfc owner;
  final AudioItem item;

  Audioplayer_1600053657_33261fabfc$16(Audioplayer_1600053657_33261fabfc p1, AudioItem p2)
  {
    super();
    owner = p1;
    item = p2;
  }

  @Override
  public final void onResult(final com.weldania.lguipankterbaruofln.TrackLoader.LoadResult result) {
    owner.access$3300(owner, item, result);
  }

  @Override
  public final void onStatus(final String msg, final int code) {
    // Only codes -3 and -1 store the message in errorMessage; every other code is ignored.
    if (code == -3) {
      owner.errorMessage = msg;
    } else if (code == -1) {
      owner.errorMessage = msg;
    }
  }

}
