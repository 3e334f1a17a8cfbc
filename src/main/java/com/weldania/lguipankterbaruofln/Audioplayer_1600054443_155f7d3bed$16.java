package com.weldania.lguipankterbaruofln;

/**
 * Track-load callback bound to one AudioItem. Results are passed back to the player together with
 * that item.
 */
final class Audioplayer_1600054443_155f7d3bed$16 implements TrackLoader.ResultListener {
    final Audioplayer_1600054443_155f7d3bed this$0;
    final AudioItem val$a;

    Audioplayer_1600054443_155f7d3bed$16(Audioplayer_1600054443_155f7d3bed mediaplayer, AudioItem audioItem) {
        this.this$0 = mediaplayer;
        this.val$a = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audioplayer_1600054443_155f7d3bed.access$3300(this.this$0, this.val$a, result);
    }

    @Override
    public final void onError(String filename, int loaderError) {
        // the file name is only kept for loader errors -3 and -1
        if (loaderError == -3 || loaderError == -1) {
            // Any other error code leaves errorFilename unchanged.
            this.this$0.errorFilename = filename;
        }
    }
}
