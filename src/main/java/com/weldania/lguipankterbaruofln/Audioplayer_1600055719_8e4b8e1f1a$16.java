package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600055719_8e4b8e1f1a$16 implements TrackLoader.ResultListener {

    final AudioItem val$audioItem;
    final Audioplayer_1600055719_8e4b8e1f1a this$0;

    @Override
    public final void onResult(LoadResult loadresult) {
        // Forwards the result together with the item captured when this listener was created.
        Audioplayer_1600055719_8e4b8e1f1a.access$3300(this$0, val$audioItem, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // The message is kept only for error codes -3 and -1. Any other code is dropped without
        // effect.
        if (i == -3 || i == -1) {
            this.this$0.errorMessage = s;
        }
    }

    Audioplayer_1600055719_8e4b8e1f1a$16(Audioplayer_1600055719_8e4b8e1f1a audioplayer_1600055719_8e4b8e1f1a, AudioItem audioitem) {
        this$0 = audioplayer_1600055719_8e4b8e1f1a;
        val$audioItem = audioitem;
    }
}
