/*
 * Listener given to a Fetcher for one AudioItem: the load result goes back to the owning activity
 * together with that item, and only OFFLINE or NO_FILE progress messages are kept.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055837_03b2346c8a$16
  implements Fetcher.ResultListener
{
  final Audioplayer_1600055837_03b2346c8a owner;

  final AudioItem item;

  Audioplayer_1600055837_03b2346c8a$16(Audioplayer_1600055837_03b2346c8a activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(LoadResult result)
  {
    owner.onTrackLoaded(item, result);
  }

  @Override
  public final void onProgress(String message, int code)
  {
    if ((code == TrackLoader.OFFLINE) || (code == TrackLoader.NO_FILE))
      owner.lastLoadMessage = message;
  }
}
