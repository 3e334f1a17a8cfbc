package com.weldania.lguipankterbaruofln;

/**
* <p>Called when the track info has been retrieved: closes the progress dialog,
* copies the track info into the activity and shows the track info dialog.
* </p>
*/
final class Audioplayer_1600055322_dec576c5c4$17 implements TrackInfoListener {

    final Audioplayer_1600055322_dec576c5c4 outer;

    final AudioItem item;

    Audioplayer_1600055322_dec576c5c4$17(
            final Audioplayer_1600055322_dec576c5c4 activity,
            final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }


    // The query is complete, so attempt to retrieve the track information from it.
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        // The track name always comes from the audio item, whether or not trackInfo is null.
        outer.trackName = item.name; // Pass the track name to the class-wide track name variable.

        if (trackInfo != null) {
            outer.albumName = trackInfo.album; // Pass the track info album name to the class-wide album name variable
            outer.artistName = trackInfo.artist; // Pass the track info artist name to the class-wide artist name variable.
            outer.year = trackInfo.year; // Pass the track info year to the class-wide year variable.
        } else {
            outer.albumName = ""; // Set the album name to empty
            outer.artistName = ""; // Set the artist name to empty
            outer.year = ""; // Set the year to empty
        }

        // The extra field is cleared on every query, since TrackInfo supplies no value for it.
        outer.trackExtra = "";
        outer.duration = item.duration; // Set the duration up and load it
        outer.applyTrackInfo();
        outer.hasTrackInfo = true; // Tell the player that we have track info to display
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }

}
