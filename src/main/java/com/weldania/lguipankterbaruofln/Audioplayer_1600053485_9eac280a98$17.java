package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053485_9eac280a98$17
implements TrackInfoListener {
  
  Audioplayer_1600053485_9eac280a98$17 ( Audioplayer_1600053485_9eac280a98 this$0, AudioItem audioItem) {

    this.this$0 = this$0;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Audioplayer_1600053485_9eac280a98.access$5300(this$0);
    this$0.trackTitle = audioItem.title;
    if ( trackInfo != null ) {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackYear = trackInfo.year;
    } else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackComment = "";

    this$0.trackPath = audioItem.path;
    Audioplayer_1600053485_9eac280a98.access$5100(this$0);
    this$0.trackInfoShown= true;
    Audioplayer_1600053485_9eac280a98.access$5500(this$0);
    this$0.showDialog(2);
  }

  final Audioplayer_1600053485_9eac280a98 this$0;
  final AudioItem audioItem;
}
