/*
 * Forwards a track load result for one audio item to the activity's onAudioItemToLoad. A status
 * report is kept only when its code equals TrackLoader.OFFLINE or TrackLoader.NO_FILE; its message
 * is then stored as the activity's error message, and every other code is ignored.
 */
package com.weldania.lguipankterbaruofln;

final class AudioplayerActivity_TrackLoadListener implements AudioplayerActivity_TrackLoader.ResultListener {
   final AudioplayerActivity                                outer;
   final com.weldania.lguipankterbaruofln.AudioItem    item;

   AudioplayerActivity_TrackLoadListener(AudioplayerActivity activity, com.weldania.lguipankterbaruofln.AudioItem audioItem){
      outer = activity;
      item  = audioItem;
   }

   @Override
   public final void onResult(AudioplayerActivity_LoadResult result){
      outer.onAudioItemToLoad(item, result);
   }

   @Override
   public final void onStatus(String message, int code){
      if(code == TrackLoader.OFFLINE || code == TrackLoader.NO_FILE)
         outer.errorMessage = message;
   }
}
