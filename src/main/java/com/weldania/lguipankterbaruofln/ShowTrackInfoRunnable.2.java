/*
 * Fills the activity's dialog fields from the item alone, with artist, album, genre and comment
 * blank, then shows dialog 2 after closing dialog 3 and cancelling any pending track-info request.
 */
package com.weldania.lguipankterbaruofln;

final class ShowTrackInfoRunnable
    implements Runnable
{

    ShowTrackInfoRunnable(AudioplayerActivity activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.refreshTrackInfoView();
        outer.dialogTitle = item.title;
        outer.dialogArtist = "";
        outer.dialogAlbum = "";
        outer.dialogGenre = "";
        outer.dialogComment = "";
        outer.dialogPath = item.path;
        outer.applyTrackInfo();
       outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
