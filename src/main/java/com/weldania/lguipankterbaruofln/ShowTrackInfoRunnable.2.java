package com.weldania.lguipankterbaruofln;

final class ShowTrackInfoRunnable
    implements Runnable
{

    ShowTrackInfoRunnable(AudioplayerActivity global, AudioItem item)
    {
        super();
        outer = global;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only title and path. All other fields are cleared so no stale values
     * from an earlier track appear.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        AudioplayerActivity.access$5500(outer);
        outer.dialogTitle = item.title;
        outer.dialogArtist = "";
        outer.dialogAlbum = "";
        outer.dialogGenre = "";
        outer.dialogComment = "";
        outer.dialogPath = item.path;
        AudioplayerActivity.access$5100(outer);
       outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
