/*
 * Opens the track info dialog with only the item's title and file name, after closing dialog 3 and
 * cancelling the pending request; the other info fields are cleared.
 */
package com.weldania.lguipankterbaruofln;

final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;
  
  AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.cancelTrackInfoRequest();
    // Unlike the details listener, this refreshes the view before trackInfoShown is set.
    activity.refreshTrackInfoView();
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoFileName = item.fileName;
    activity.applyTrackInfo();
    activity.trackInfoShown = true;
    activity.showDialog(2);
  }
}
