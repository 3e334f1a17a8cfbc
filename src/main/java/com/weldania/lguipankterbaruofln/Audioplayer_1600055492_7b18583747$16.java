/*
 * Forwards a TrackLoader outcome to the activity: a result goes to handleLoadedTrack with the
 * captured item, and an error message is stored in errorMessage only for the OFFLINE or NO_FILE
 * ids.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055492_7b18583747$16 implements TrackLoader.ResultListener {
    final Audioplayer_1600055492_7b18583747 activity;
    final AudioItem item;

    Audioplayer_1600055492_7b18583747$16(final Audioplayer_1600055492_7b18583747 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final LoadResult result) {
        Audioplayer_1600055492_7b18583747.handleLoadedTrack(this.activity, this.item, result);
    }

    @Override
    public final void onError(final String message, final int id) {
        // Errors with any other id are dropped without touching the activity.
        if (id == TrackLoader.OFFLINE || id == TrackLoader.NO_FILE) {
            this.activity.errorMessage = message;
        }
    }

}
