/*
 * A Runnable that shows track info for one item without looked-up details, taking the title and
 * location from the item alone; it then opens dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class Audioplayer_1600054279_28fbec8455$18 implements Runnable
{

	final Audioplayer_1600054279_28fbec8455 owner;
	final AudioItem item;

	Audioplayer_1600054279_28fbec8455$18(Audioplayer_1600054279_28fbec8455 activity, AudioItem audioitem)
	{
		owner = activity;
		item = audioitem;
    }
	
    @Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.refreshTrackInfoView();
		owner.trackTitle = item.title;
			
		// Artist, album and genre are always blanked here, whatever values the owner held before.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		
		owner.trackComment = "";
		owner.trackLocation = item.location;
		
		owner.applyTrackInfo();
		owner.trackInfoShown = true;
		owner.showDialog(2);	
	}

}
