package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054910_ed96bed768$17
  implements TrackInfoListener
{
  final Audioplayer_1600054910_ed96bed768 this$0;
  final AudioItem val$item;

  Audioplayer_1600054910_ed96bed768$17(Audioplayer_1600054910_ed96bed768 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // A null trackInfo still opens dialog 2, showing the item's title and location with empty
    // artist, album and genre. The comment field is always cleared.
    this$0.removeDialog(3);
    Audioplayer_1600054910_ed96bed768.access$5300(this$0);
    this$0.trackTitle = val$item.title;
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackGenre = trackInfo.genre;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackLocation = val$item.location;
    Audioplayer_1600054910_ed96bed768.access$5100(this$0);
    this$0.showTrackInfo = true;
    Audioplayer_1600054910_ed96bed768.access$5500(this$0);
    this$0.showDialog(2);
  }
}
