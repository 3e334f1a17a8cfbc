package com.weldania.lguipankterbaruofln;

/**
 * Hands the loader's result back to the activity, together with the item it was requested for.
 */
final class Audioplayer_1600052826_986dbf69c9$16
implements TrackLoader.ResultListener {
    final Audioplayer_1600052826_986dbf69c9 this$0;
    final AudioItem val$item;

    Audioplayer_1600052826_986dbf69c9$16(Audioplayer_1600052826_986dbf69c9 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audioplayer_1600052826_986dbf69c9.access$3300(this.this$0, this.val$item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 update statusMessage; every other code is ignored.
        if (code == -3 || code == -1) {
            this.this$0.statusMessage = message;
        }
    }
}
