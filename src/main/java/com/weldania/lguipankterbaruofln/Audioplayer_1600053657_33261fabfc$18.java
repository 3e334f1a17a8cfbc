package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053657_33261fabfc$18 implements java.lang.Runnable {

  final Audioplayer_1600053657_33261fabfc owner;
  final AudioItem item;

  Audioplayer_1600053657_33261fabfc$18(Audioplayer_1600053657_33261fabfc p1, AudioItem p2)
  {
    super();
    owner = p1;
    item = p2;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.access$5300(owner);
    owner.access$5500(owner);
    owner.infoType = item.type;
    owner.infoTitle = "";
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoComment = "";
    owner.infoPath = item.path;
    owner.access$5100(owner);
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }

}
