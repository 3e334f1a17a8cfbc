/*
 * Passes the result of loading one AudioItem, together with that item, to the owner's
 * onTrackLoaded. On error, only the codes OFFLINE and NO_FILE store the message in
 * owner.trackLoadError; other codes are ignored.
 */
package com.weldania.lguipankterbaruofln;

final class TrackLoadListener
  implements TrackLoader.ResultListener
{
  final Audioplayer_1600053554_e435f97390 owner;
  final AudioItem item;
  
  TrackLoadListener(Audioplayer_1600053554_e435f97390 audioplayer, AudioItem item)
  {
    this.owner = audioplayer;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult result)
  {
    owner.onTrackLoaded(item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE)
    {
      owner.trackLoadError = message;
    }
  }
}
