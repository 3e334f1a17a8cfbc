package com.weldania.lguipankterbaruofln;

/**
 * Fallback that shows the info dialog with only the item's title and url and every other field
 * blank.
 */
final class Audioplayer_1600054385_e5966826e0$18 implements Runnable {

    final AudioItem outer;
    final Audioplayer_1600054385_e5966826e0 outer$;


    @Override
    public final void run() {
        outer$.removeDialog(3);
        Audioplayer_1600054385_e5966826e0.access$5300(outer$);
        Audioplayer_1600054385_e5966826e0.access$5500(outer$);
        outer$.infoTitle = outer.title;
        outer$.infoArtist = "";
        outer$.infoAlbum = "";
        outer$.infoYear = "";
        outer$.infoComment = "";
        outer$.infoUrl = outer.url;
        Audioplayer_1600054385_e5966826e0.access$5100(outer$);
        outer$.showingTrackInfo = true;
        outer$.showDialog(2);
    }

    Audioplayer_1600054385_e5966826e0$18(Audioplayer_1600054385_e5966826e0 activity, AudioItem audioitem) {
        outer$ = activity;
        outer = audioitem;
    }
}
