/*
 * Fills the player's info fields from an AudioItem alone, leaving artist, title, album and comment
 * empty, after closing dialog 3 and stopping the info timer, then opens dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class ShowTrackTask implements Runnable {
  final Audioplayer_1600055385_9020ba14d3 player;
  final AudioItem item;

  ShowTrackTask(Audioplayer_1600055385_9020ba14d3 audioplayer, AudioItem audioitem) {
    player = audioplayer;
    item = audioitem;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    player.stopTrackInfoTimer();
    player.updateLiveTrackInfoText();
    player.infoTrackName = item.name;
    player.infoArtist = "";
    player.infoTitle = "";
    player.infoAlbum = "";
    player.infoComment = "";
    player.infoDescription = item.description;
    player.configureRatingBar();
    player.trackInfoReady = true;
    player.showDialog(2);
  }
}
