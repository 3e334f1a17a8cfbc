package com.weldania.lguipankterbaruofln;

/**
 * Fills the track info fields for one item once its info arrives, then swaps dialog 3 for dialog
 * 2.
 */
final class Audioplayer_1600054385_e5966826e0$17 implements TrackInfoListener {

    final AudioItem outer;
    final Audioplayer_1600054385_e5966826e0 outer$;


    @Override
    public final void onInfoLoaded(TrackInfo trackinfo) {
        outer$.removeDialog(3);
        Audioplayer_1600054385_e5966826e0.access$5300(outer$);
        outer$.infoTitle = outer.title;
        // A null result leaves artist, album and year empty; title and url always come from the
        // item.
        if (trackinfo != null) {
            outer$.infoArtist = trackinfo.artist;
            outer$.infoAlbum = trackinfo.album;
            outer$.infoYear = trackinfo.year;
        } else {
            outer$.infoArtist = "";
            outer$.infoAlbum = "";
            outer$.infoYear = "";
        }
        outer$.infoComment = "";
        outer$.infoUrl = outer.url;
        Audioplayer_1600054385_e5966826e0.access$5100(outer$);
        // Set before showDialog so dialog 2 is built in track info mode.
        outer$.showingTrackInfo = true;
        Audioplayer_1600054385_e5966826e0.access$5500(outer$);
        outer$.showDialog(2);
    }

    Audioplayer_1600054385_e5966826e0$17(Audioplayer_1600054385_e5966826e0 activity, AudioItem audioitem) {
        outer$ = activity;
        outer = audioitem;
    }
}
