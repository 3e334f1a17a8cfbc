/*
 * Receives the result of a track-info request for one audio item and shows it. Dialog 3 is removed
 * and the request cancelled; title and description come from the item, and artist, album and year
 * come from the result. Dialog 2 is shown after the text and controls are refreshed.
 */
package com.weldania.lguipankterbaruofln;

final class TrackInfoCallback implements com.weldania.lguipankterbaruofln.TrackInfoListener {

	final com.weldania.lguipankterbaruofln.AudioItem audioItem;
    final com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3 audioplayer;
    
    TrackInfoCallback(Audioplayer_1600054333_dbc3af58a3 activity, com.weldania.lguipankterbaruofln.AudioItem audioItem2)
    {
        audioplayer = activity;
        audioItem = audioItem2;
    }
    
    @Override
    public final void onTrackInfo(com.weldania.lguipankterbaruofln.TrackInfo trackInfo) {
    	audioplayer.removeDialog(3);
    	
    	audioplayer.cancelTrackInfoRequest();

        audioplayer.trackInfoTitle = audioItem.title;
		
		// A null result blanks artist, album and year instead of failing; the comment is blank in
		// both cases.
		if (trackInfo != null) {
			audioplayer.trackInfoArtist = trackInfo.artist;
			audioplayer.trackInfoAlbum = trackInfo.album;
			audioplayer.trackInfoYear = trackInfo.year;
		}
		else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}
		audioplayer.trackInfoComment = "";		
		audioplayer.trackInfoDescription = audioItem.description;

                            	
    	audioplayer.updateTrackInfoText();
    	audioplayer.trackInfoShown = true;
    	audioplayer.updateControls();
    	
    	audioplayer.showDialog(2);
	}	
	
}
