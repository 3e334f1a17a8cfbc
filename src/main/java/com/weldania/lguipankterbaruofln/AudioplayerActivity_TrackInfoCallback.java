/*
 * Receives track info for one audio item and copies it into the activity's track fields, using
 * empty strings for artist, album and genre when the info is null. It closes dialog 3 and
 * refreshes the notification first. It sends the metadata only after every field is set, then
 * marks the info as loaded, updates the button icons and opens dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class AudioplayerActivity_TrackInfoCallback implements AudioplayerActivity_TrackInfoListener {
   final AudioplayerActivity                              outer;
   final com.weldania.lguipankterbaruofln.AudioItem item;

   AudioplayerActivity_TrackInfoCallback(AudioplayerActivity activity, com.weldania.lguipankterbaruofln.AudioItem audioItem){
      outer = activity;
      item  = audioItem;
   }

   @Override
   public final void onTrackInfo(AudioplayerActivity_TrackInfo trackInfo){
      outer.removeDialog(3);
      outer.updateNotification();
      outer.trackTitle = item.title;
      if(trackInfo != null){
         outer.trackArtist = trackInfo.artist;
         outer.trackAlbum = trackInfo.album;
         outer.trackGenre = trackInfo.genre;
      }
      else{
         outer.trackArtist = "";
         outer.trackAlbum = "";
         outer.trackGenre = "";
      }
      // The comment field is cleared in both cases.
      outer.trackComment = "";
      outer.trackLocation = item.location;
      outer.sendMetaData();
      outer.trackInfoLoaded = true;
      outer.updatePlaybackButtonIcons();
      outer.showDialog(2);
   }
}
