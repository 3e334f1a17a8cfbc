package com.weldania.lguipankterbaruofln;

/**
 * Same steps as TrackInfoCallback, but all tag fields are always blank. Here refreshTrackInfoView
 * runs before the fields are set rather than after.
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
        owner.cancelTrackInfoRequest();
        owner.refreshTrackInfoView();
        owner.infoItemTitle = item.title;
        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoItemLocation = item.location;
        owner.applyTrackInfo();
        owner.infoDialogRequested = true;
        owner.showDialog(2);
    }
}
