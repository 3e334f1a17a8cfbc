/*
 * Handles a track-info reply: it closes dialog 3, cancels the pending request, fills the owner's
 * track fields and then shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054279_28fbec8455$17 implements TrackInfoListener
{

	final Audioplayer_1600054279_28fbec8455 owner;
	final AudioItem item;

	Audioplayer_1600054279_28fbec8455$17(Audioplayer_1600054279_28fbec8455 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.trackTitle = item.title;
			
		// With no info, artist, album and genre are set to empty strings, so values left from an
		// earlier track are not shown.
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
			
		owner.trackComment = "";
		owner.trackLocation = item.location;
		
		// The fields are applied and trackInfoShown is set before the view refresh and
		// showDialog(2), so both see this track.
		owner.applyTrackInfo();
		owner.trackInfoShown = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}

}
