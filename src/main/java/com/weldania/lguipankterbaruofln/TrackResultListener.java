/*
 * Passes a load result for its item to the activity's onTrackLoaded; an error never calls back
 * with the item and at most updates the activity's stored message.
 */
package com.weldania.lguipankterbaruofln;

final class TrackResultListener implements TrackLoader.ResultListener
{

    @Override
    public final void onResult(LoadResult r)
    {
       outer.onTrackLoaded(item, r);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only code codes -3 and -1 record the message; other codes leave lastErrorMessage
        // unchanged.
        if(code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE)
           outer.lastErrorMessage = message;
    }

    final AudioplayerActivity outer;
    final AudioItem item;

    TrackResultListener(AudioplayerActivity activity, AudioItem item)
    {
       outer = activity;
        this.item = item;
    }
}
