package com.weldania.lguipankterbaruofln;

/**
* <p>Receives the result of loading a track's data. A loaded result is handed
* to the outer activity together with the audio item; for error codes -3 and -1
* the error message is kept on the activity.
* </p>
*/
final class Audioplayer_1600055322_dec576c5c4$16 implements TrackLoader.ResultListener {

    final Audioplayer_1600055322_dec576c5c4 outer;

    final AudioItem item;

    Audioplayer_1600055322_dec576c5c4$16(
            final Audioplayer_1600055322_dec576c5c4 activity,
            final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    // Take the loaded track data and pass this down to the outer class.
    @Override
    public final void onLoaded(final TrackInfo2 loadResult) {
        // The audio item this listener was created with is passed along with the result.
        outer.onTrackLoaded(item, loadResult);
    }

    // When loading results in an error, capture the resulting error message.
    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        // Any other error code is ignored, and errorMessage keeps its earlier value.
        if (errorCode == TrackLoader.OFFLINE || errorCode == TrackLoader.NO_FILE) {
            outer.errorMessage = errorMessage;
        }
    }
}
