package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053485_9eac280a98$18
implements Runnable {
  
  Audioplayer_1600053485_9eac280a98$18 ( Audioplayer_1600053485_9eac280a98 this$0, AudioItem audioItem) {

    this.this$0 = this$0;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audioplayer_1600053485_9eac280a98.access$5300(this$0);
    Audioplayer_1600053485_9eac280a98.access$5500(this$0);
    this$0.trackTitle = audioItem.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackComment = "";
    this$0.trackPath = audioItem.path;
    Audioplayer_1600053485_9eac280a98.access$5100(this$0);
    this$0.trackInfoShown= true;
    this$0.showDialog(2);
  }

  final Audioplayer_1600053485_9eac280a98 this$0;
  final AudioItem audioItem;
}
