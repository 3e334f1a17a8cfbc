/*
 * Binds one activity and one audio item as a result listener. A result goes to the activity's
 * onTrackLoaded together with the item. A message is kept as the activity's errorMessage only for
 * the OFFLINE and NO_FILE codes, and other codes are dropped.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600053715_9856758d5a$16 implements ResultLoader.ResultListener {
    final Audioplayer_1600053715_9856758d5a outer;
    final AudioItem item;

    Audioplayer_1600053715_9856758d5a$16(final Audioplayer_1600053715_9856758d5a activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
        outer.onTrackLoaded(item, loadResult);
    }

    @Override
    public final void onMessage(final String message, final int code) {
        if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE) {
            outer.errorMessage = message;
        }
    }
}
