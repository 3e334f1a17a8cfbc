/*
 * A Runnable that closes dialog 3 on the owning activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.weldania.lguipankterbaruofln;

import android.widget.Toast;

final class Audioplayer_1600054279_28fbec8455$19 implements Runnable
{

	final Audioplayer_1600054279_28fbec8455 owner;

	Audioplayer_1600054279_28fbec8455$19(Audioplayer_1600054279_28fbec8455 activity)
	{
		owner = activity;
    }
	
    @Override
	public final void run()
    {
		owner.removeDialog(3);
		// The owning activity serves as the Context for the toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
