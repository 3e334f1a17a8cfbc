/*
 * Hands each track load result, together with the AudioItem this listener was created for, to the
 * activity's handleTrackResult, and keeps status messages only for the offline and no-file codes.
 */
package com.weldania.lguipankterbaruofln;

final class TrackResultListener implements ResultLoader.ResultListener
    {
        final AudioItem item;

        final Audioplayer_1600055893_a6a8c71efd activity;

        TrackResultListener(Audioplayer_1600055893_a6a8c71efd activity, AudioItem audioitem)
        {
            this.activity = activity;
            item = audioitem;
        }

	@Override
	public final void onResult(LoadResult loadresult)
        {
            activity.handleTrackResult(item, loadresult);
        }

        /**
         * Every other status code is ignored, leaving any earlier errorMessage in place.
         */
        @Override
        public final void onStatus(String message, int code)
        {
            // Keep the message for codes -3 and -1.
            if (code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE)
                activity.errorMessage = message;
        }
    }
