/*
 * When track info arrives, closes dialog 3, stops the info timer, fills the player's info fields
 * from the item and the result, then refreshes the live text and opens dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class TrackInfoCallback implements TrackInfoListener {
  final Audioplayer_1600055385_9020ba14d3 player;
  final AudioItem item;

  TrackInfoCallback(Audioplayer_1600055385_9020ba14d3 audioplayer, AudioItem audioitem) {
    player = audioplayer;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    player.removeDialog(3);
    player.stopTrackInfoTimer();
    player.infoTrackName = item.name;
    // A null result leaves artist, title and album as empty strings rather than null.
    if (trackinfo != null) {
      player.infoArtist = trackinfo.artist;
      player.infoTitle = trackinfo.title;
      player.infoAlbum = trackinfo.album;
    } else {
      player.infoArtist = "";
      player.infoTitle = "";
      player.infoAlbum = "";
    }
    player.infoComment = "";
    player.infoDescription = item.description;
    player.configureRatingBar();
    player.trackInfoReady = true;
    player.updateLiveTrackInfoText();
    player.showDialog(2);
  }
}
