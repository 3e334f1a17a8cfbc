/*
 * Forwards an item's load result to the player activity, and records the error id only for error
 * codes -3 and -1.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055024_f9e145ef20$16 implements ItemLoader.ResultListener {
    final Audioplayer_1600055024_f9e145ef20 activity;
    final AudioItem item;

    Audioplayer_1600055024_f9e145ef20$16(Audioplayer_1600055024_f9e145ef20 audioplayer, AudioItem item) {
        activity = audioplayer;
        this.item = item;
    }

    @Override
    public final void onError(String errorId, int errorCode) {
        // Any other code falls through the switch and is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastErrorId = errorId;
        }
    }

    @Override
    public final void onResult(LoadResult result) {
        activity.onTrackLoaded(item, result);
    }
}
