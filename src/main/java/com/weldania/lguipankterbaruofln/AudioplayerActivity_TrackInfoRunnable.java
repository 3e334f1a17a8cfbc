/*
 * Fills the activity's track fields for one audio item without any extra info. Title and location
 * come from the item, while artist, album, genre and comment are left blank. It closes dialog 3,
 * refreshes the notification and icons, sends the metadata, marks the info as loaded and opens
 * dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class AudioplayerActivity_TrackInfoRunnable implements Runnable {
   final AudioplayerActivity                                outer;
   final com.weldania.lguipankterbaruofln.AudioItem    item;

   AudioplayerActivity_TrackInfoRunnable(AudioplayerActivity activity, com.weldania.lguipankterbaruofln.AudioItem audioItem){
      outer = activity;
      item  = audioItem;
   }

   @Override
   public final void run(){
      outer.removeDialog(3);
      outer.updateNotification();
      outer.updatePlaybackButtonIcons();
      outer.trackTitle = item.title;
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
      outer.trackComment = "";
      outer.trackLocation = item.location;
      outer.sendMetaData();
      outer.trackInfoLoaded = true;
      outer.showDialog(2);
   }
}
