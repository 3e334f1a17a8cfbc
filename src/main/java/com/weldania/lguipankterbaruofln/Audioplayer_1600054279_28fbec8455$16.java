/*
 * Forwards a track-load result for one fixed audio item to the owning activity and, for two error
 * codes, keeps the error message on the owner; construction binds both references.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054279_28fbec8455$16 implements TrackLoader.ResultListener
{

	final Audioplayer_1600054279_28fbec8455 owner;

	final AudioItem item;

	Audioplayer_1600054279_28fbec8455$16(Audioplayer_1600054279_28fbec8455 activity, AudioItem audioitem)
	{
		owner = activity;
		item= audioitem;
	}
	
	@Override
	public final void onLoaded(LoadResult result)
	{
		owner.onTrackLoaded(item, result);
	}
	
	@Override
	public final void onError(String errorMessage, int errorCode)
	{
		// Only OFFLINE and NO_FILE errors are kept, each overwriting the previous lastError; any
		// other error code is dropped with no effect.
		if (errorCode == TrackLoader.OFFLINE || errorCode == TrackLoader.NO_FILE)
			owner.lastError = errorMessage;
	}

}
