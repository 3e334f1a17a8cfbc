/*
 * Handles the track info reply for one item. It closes dialog 3 and cancels the pending request,
 * then copies the item's title and description and the info's artist, album and genre to the
 * activity; those three are blank when the info is null. It then applies them, marks the item as
 * being edited, refreshes the view and shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055139_3b2969f255$17 implements TrackInfoListener {
    final Audioplayer_1600055139_3b2969f255 activity;
    final AudioItem item;

    Audioplayer_1600055139_3b2969f255$17(Audioplayer_1600055139_3b2969f255 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfoIn) {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();

        // Copy the item's and the track info's details to the activity...
        activity.itemTitle = item.title;

        if (trackInfoIn != null) {
            activity.itemArtist = trackInfoIn.artist;
            activity.itemAlbum = trackInfoIn.album;
            activity.itemGenre = trackInfoIn.genre;
        } else {
            activity.itemArtist = "";
            activity.itemAlbum = "";
            activity.itemGenre = "";
        }

        activity.itemComment = "";
        activity.itemDescription = item.description;

        activity.applyTrackInfo();
        activity.editingItem = true;

        // Show the dialog to update the item with...
        activity.refreshTrackInfoView();
        activity.showDialog(2);
    }
}
