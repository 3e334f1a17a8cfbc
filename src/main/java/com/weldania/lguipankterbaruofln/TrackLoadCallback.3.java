/*
 * Passes the outcome of loading one audio item to the activity: errors only record a message, and
 * a finished load goes to handleLoadResult together with the item this callback was made for.
 */
package com.weldania.lguipankterbaruofln;

final class TrackLoadCallback implements com.weldania.lguipankterbaruofln.TrackLoader.ResultListener {

    final com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3 audioplayer;
    final com.weldania.lguipankterbaruofln.AudioItem audioItem;
    
    TrackLoadCallback(Audioplayer_1600054333_dbc3af58a3 activity, com.weldania.lguipankterbaruofln.AudioItem audioItem2)
    {
        audioplayer = activity;
        audioItem = audioItem2;
    }
    
	@Override
	public final void onError(String errorString, int code) {
		// Only these two code values store the message; every other value is ignored.
		if ((code == TrackLoader.OFFLINE) ||
			(code == TrackLoader.NO_FILE)){
			audioplayer.loadErrorMessage = errorString;
		}
	} // end onError() method
                    
	@Override
	public final void onLoaded(com.weldania.lguipankterbaruofln.LoadResult result) {
		// The item comes from the constructor, not from the result, so each callback is bound to
		// one item.
		audioplayer.handleLoadResult(audioItem, result);
	}
}
