package com.weldania.lguipankterbaruofln;

/**
 * Opens dialog 2 with only the item's title and location. Unlike the null-trackInfo case in
 * Audioplayer_1600054910_ed96bed768$17, access$5500 runs before the fields are set.
 */
final class Audioplayer_1600054910_ed96bed768$18
  implements Runnable
{
  final Audioplayer_1600054910_ed96bed768 this$0;
  final AudioItem val$item;

  Audioplayer_1600054910_ed96bed768$18(Audioplayer_1600054910_ed96bed768 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1600054910_ed96bed768.access$5300(this$0);
    Audioplayer_1600054910_ed96bed768.access$5500(this$0);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackLocation = val$item.location;
    Audioplayer_1600054910_ed96bed768.access$5100(this$0);
    this$0.showTrackInfo = true;
    this$0.showDialog(2);
  }
}
