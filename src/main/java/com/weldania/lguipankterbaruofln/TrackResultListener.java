package com.weldania.lguipankterbaruofln;

/**
 * Passes load results and selected error messages from TrackLoader back to the activity for one
 * item.
 */
final class TrackResultListener implements TrackLoader.ResultListener
{

    @Override
    public final void onResult(LoadResult r)
    {
       AudioplayerActivity.access$3300(outer, item, r);
    }

    @Override
    public final void onError(String message, int retry)
    {
        // Only retry codes -3 and -1 record the message; other codes leave lastErrorMessage
        // unchanged.
        if(retry == -3 || retry == -1)
           outer.lastErrorMessage = message;
    }

    final AudioplayerActivity outer;
    final AudioItem item;

    TrackResultListener(AudioplayerActivity global, AudioItem item)
    {
        super();
       outer = global;
        this.item = item;
    }
}
