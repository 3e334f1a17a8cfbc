/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; it holds
 * only the activity.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final com.weldania.lguipankterbaruofln.Audioplayer_1600054333_dbc3af58a3 audioplayer;

	TrackInfoErrorRunnable(Audioplayer_1600054333_dbc3af58a3 activity)
    {
    	audioplayer = activity; 
    }
    
	@Override
	public final void run() {
    	audioplayer.removeDialog(3);
        Toast toast = Toast.makeText(audioplayer, com.weldania.lguipankterbaruofln.R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
	}
}
