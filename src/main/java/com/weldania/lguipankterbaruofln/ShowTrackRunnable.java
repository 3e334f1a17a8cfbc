/*
 * Puts an AudioItem's title and path into the activity, with empty artist, album, genre and
 * comment, then starts playback through playOnResume and swaps dialog 3 for dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class ShowTrackRunnable
	implements Runnable
{
	final Audioplayer_1600054179_d4f9c0451e activity;
	final AudioItem item;
	
	ShowTrackRunnable(final Audioplayer_1600054179_d4f9c0451e activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.exitDriveMode();
		activity.enterDriveMode();
		activity.title = item.title;
		activity.artist = "";
		activity.album = "";
		activity.genre = "";
		activity.comment = "";
		activity.path = item.path;
		activity.playOnResume();
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
