/*
 * When track details arrive, closes dialog 3 and drops the pending info request. It then fills the
 * activity's info fields, leaving artist, album and genre blank when no details came, and opens
 * dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class AudioplayerActivity$17
  implements TrackInfoListener
{
  final AudioplayerActivity activity;
  final AudioItem item;
  
  AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.cancelTrackInfoRequest();
    activity.infoTitle = item.title;
    // A null result still opens the dialog, with only the item's title and file name filled in.
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoGenre = trackInfo.genre;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    activity.infoFileName = item.fileName;
    activity.applyTrackInfo();
    activity.trackInfoShown = true;
    activity.refreshTrackInfoView();
    activity.showDialog(2);
  }
}
