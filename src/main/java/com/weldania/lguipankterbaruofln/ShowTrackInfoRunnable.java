/*
 * Shows the track-info dialog for one audio item when no details are available. It removes dialog
 * 3, cancels the pending track-info request and refreshes the controls, then fills title and
 * description from the item and blanks artist, album, year and comment before showing dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class ShowTrackInfoRunnable implements Runnable {

	final com.weldania.lguipankterbaruofln.AudioItem audioItem;
    final com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3 audioplayer;
    
    ShowTrackInfoRunnable(Audioplayer_1600054333_dbc3af58a3 activity, com.weldania.lguipankterbaruofln.AudioItem audioItem2)
    {
        audioplayer = activity;
        audioItem = audioItem2;
    }
    
	@Override
	public final void run() {
    	audioplayer.removeDialog(3);
    	
    	audioplayer.cancelTrackInfoRequest();
        audioplayer.updateControls();

        // no track details available, show the dialog with the item's own data only
        audioplayer.trackInfoTitle = audioItem.title;
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoComment = "";         		
        audioplayer.trackInfoDescription = audioItem.description;

                            	
    	audioplayer.updateTrackInfoText();
    	// Marked as shown before the dialog is opened.
    	audioplayer.trackInfoShown = true;
    	
    	audioplayer.showDialog(2);
    }
}
