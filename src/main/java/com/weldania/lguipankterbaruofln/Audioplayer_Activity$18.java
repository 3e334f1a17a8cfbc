/*
 * Runnable that removes dialog 3 and cancels the pending info request. It then opens dialog 2 with
 * only the item's title and description, blanking artist, album, year and comment.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_Activity$18
    implements Runnable
{

    final Audioplayer_Activity activity;
    final AudioItem item;

    Audioplayer_Activity$18(Audioplayer_Activity audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        // The view is refreshed here before the info fields are reset, unlike the lookup listener
        // path.
        activity.refreshTrackInfoView();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.applyTrackInfo();
        activity.infoDialogShown = true;
        activity.showDialog(2);
    }
}
