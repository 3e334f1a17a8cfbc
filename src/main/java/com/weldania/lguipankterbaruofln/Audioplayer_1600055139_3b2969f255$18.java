package com.weldania.lguipankterbaruofln;

/**
 * Used when no track info is available. It sets the same fields as $17, but artist, album and
 * genre are always empty. Here refreshTrackInfoView runs before the fields are copied.
 */
final class Audioplayer_1600055139_3b2969f255$18 implements Runnable {
    final Audioplayer_1600055139_3b2969f255 activity;
    final AudioItem item;

    Audioplayer_1600055139_3b2969f255$18(Audioplayer_1600055139_3b2969f255 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();

        activity.refreshTrackInfoView();

        // Copy the item's details to the activity, leaving the track info empty...
        activity.itemTitle = item.title;
        activity.itemArtist = "";
        activity.itemAlbum = "";
        activity.itemGenre = "";
        activity.itemComment = "";
        activity.itemDescription = item.description;

        activity.applyTrackInfo();
        activity.editingItem = true;

        activity.showDialog(2);
    }
}
