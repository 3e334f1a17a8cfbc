/*
 * Applies an AudioItem's artwork id and lyrics to the activity with artist, album and album-artist
 * names cleared to empty strings, then shows the info, marks it loaded and replaces dialog 3 with
 * dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class ShowTrackInfoRunnable
    implements Runnable
{

    final AudioItem item;

    final Audioplayer_1600055893_a6a8c71efd activity;

    ShowTrackInfoRunnable(Audioplayer_1600055893_a6a8c71efd activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.onTrackChanged();
        activity.showArtworkOrLyricsFlipper();
        activity.currentArtworkId = item.artworkId;
        activity.currentArtistName = "";
        activity.currentAlbumName = "";
        activity.currentAlbumArtistName = "";
        activity.currentArtworkSrc = "";
        activity.currentLyrics = item.lyrics;
        activity.showTrackInfo();
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }
}
