/*
 * Handles a finished track info lookup for one item. It removes dialog 3 and cancels the pending
 * request, fills the activity's info fields from the result, then shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_Activity$17
    implements TrackInfoListener
{

    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_Activity$17(Audioplayer_Activity audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.infoTitle = item.title;
        // A null result still opens dialog 2, with empty artist, album and year instead of an
        // error.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // Every info field is assigned before applyTrackInfo and refreshTrackInfoView are called.
        activity.applyTrackInfo();
        activity.infoDialogShown = true;
        activity.refreshTrackInfoView();
        activity.showDialog(2);
    }
}
