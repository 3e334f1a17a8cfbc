package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053605_0ca1aba040$18 implements Runnable {
  final Audioplayer_1600053605_0ca1aba040 owner;
  final AudioItem item;

  Audioplayer_1600053605_0ca1aba040$18(Audioplayer_1600053605_0ca1aba040 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audioplayer_1600053605_0ca1aba040.access$5300(owner);
    Audioplayer_1600053605_0ca1aba040.access$5500(owner);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackGenre = "";
    owner.trackComment = "";
    owner.trackLocation = item.location;
    Audioplayer_1600053605_0ca1aba040.access$5100(owner);
    owner.trackInfoRequested = true;
    owner.showDialog(2);
  }
}
