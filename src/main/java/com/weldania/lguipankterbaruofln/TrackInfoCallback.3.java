/*
 * Receives track info that was looked up and copies artist, album and genre into the activity's
 * dialog fields, taking title and path from the item, then shows dialog 2 after closing dialog 3.
 */
package com.weldania.lguipankterbaruofln;

final class TrackInfoCallback
    implements TrackInfoListener
{

    TrackInfoCallback(AudioplayerActivity activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.dialogTitle = item.title;
        // A null result still opens the dialog, with those three fields blank.
        if(trackinfo != null)
        {
            outer.dialogArtist = trackinfo.artist;
            outer.dialogAlbum = trackinfo.album;
            outer.dialogGenre = trackinfo.genre;
        } else
        {
            outer.dialogArtist = "";
            outer.dialogAlbum = "";
            outer.dialogGenre = "";
        }
        outer.dialogComment = "";
        outer.dialogPath = item.path;
        outer.applyTrackInfo();
       outer.trackInfoShown = true;
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }

    final AudioplayerActivity outer;
    final AudioItem item;
}
