/*
 * Passes track load results to the activity along with their AudioItem, and keeps status messages
 * only for selected codes.
 */
package com.weldania.lguipankterbaruofln;

final class TrackLoadCallback
	implements TrackLoader.ResultListener
{
	final Audioplayer_1600054179_d4f9c0451e activity;
	final AudioItem item;
	
	TrackLoadCallback(final Audioplayer_1600054179_d4f9c0451e activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(final LoadResult result)
	{
		activity.handleLoadResult(item, result);
	}
	
	@Override
	public final void onMessage(final String message, final int code)
	{
		// Only codes -3 and -1 keep their message
		if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE)
		{
			activity.loadErrorMessage = message;
		}
	}
}
