/*
 * Handles fetched track info: it fills the activity's fields from the AudioItem and, if present,
 * from the TrackInfo, then starts playback and shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class TrackInfoCallback
	implements TrackInfoListener
{
	final Audioplayer_1600054179_d4f9c0451e activity;
	final AudioItem item;
	
	TrackInfoCallback(final Audioplayer_1600054179_d4f9c0451e activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.exitDriveMode();
		activity.title = item.title;
		
		// A null TrackInfo blanks the three fields, so values from the previous track do not stay
		// on screen.
		if (trackInfo != null)
		{
			activity.artist = trackInfo.artist;
			activity.album = trackInfo.album;
			activity.genre = trackInfo.genre;
		}
		else
		{
			activity.artist = "";
			activity.album = "";
			activity.genre = "";
		}
		
		activity.comment = "";
		activity.path = item.path;
		activity.playOnResume();
		activity.trackInfoShown = true;
		// Unlike ShowTrackRunnable, drive mode is entered again only after the fields are set and
		// playback has started.
		activity.enterDriveMode();
		activity.showDialog(2);
	}
}
