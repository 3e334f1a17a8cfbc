package com.weldania.lguipankterbaruofln;

/**
 * Same steps as TrackInfoCallback, but all tag fields are always blank. Here access$5500 runs
 * before the fields are set rather than after.
 */
final class TrackInfoRunnable
  implements Runnable {

    final AudioItem item;
    final Audioplayer_1600053554_e435f97390 owner;

    TrackInfoRunnable(Audioplayer_1600053554_e435f97390 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1600053554_e435f97390.access$5300(owner);
        Audioplayer_1600053554_e435f97390.access$5500(owner);
        owner.infoItemTitle = item.title;
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoItemLocation = item.location;
        Audioplayer_1600053554_e435f97390.access$5100(owner);
        owner.infoDialogRequested = true;
        owner.showDialog(2);
    }
}
