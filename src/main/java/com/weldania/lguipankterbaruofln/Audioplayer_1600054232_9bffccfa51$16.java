/*
 * Passes the outcome of a track load to the activity, along with the AudioItem fixed at
 * construction, so the activity knows which item the result belongs to.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054232_9bffccfa51$16
    implements TrackLoader.ResultListener {

    final Audioplayer_1600054232_9bffccfa51 activity;
    final AudioItem item;

    Audioplayer_1600054232_9bffccfa51$16 (
        final Audioplayer_1600054232_9bffccfa51 activity,
        final AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final LoadResult loadResult) {
        activity.onTrackLoaded(item, loadResult);
    }

    @Override
    public final void onError(final String filename, final int errorCode) {
        // Only OFFLINE and NO_FILE record the failing filename, and any other error code is
        // ignored.
        if (errorCode == TrackLoader.OFFLINE) {
            activity.errorFilename = filename;
        } else if (errorCode == TrackLoader.NO_FILE) {
            activity.errorFilename = filename;
        }
    }

}
