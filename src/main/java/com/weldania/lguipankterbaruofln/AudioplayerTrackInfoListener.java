/*
 * Takes fetched track info for one item and shows it in the player's info dialog. It clears dialog
 * 3 and the pending request, fills the info fields, refreshes the text, stops progress updates and
 * shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class AudioplayerTrackInfoListener implements TrackInfoListener {
  final Audioplayer_1600054074_4615d2424f player;
  final AudioItem item;

  AudioplayerTrackInfoListener(final Audioplayer_1600054074_4615d2424f player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    player.removeDialog(3);
    player.cancelInfoRequest();
    player.infoTitle = item.title;
    // A null result still opens the dialog, with artist, album and genre left empty.
    if (trackInfo != null) {
      player.infoArtist = trackInfo.artist;
      player.infoAlbum = trackInfo.album;
      player.infoGenre = trackInfo.genre;
    } else {
      player.infoArtist = "";
      player.infoAlbum = "";
      player.infoGenre = "";
    }
    player.infoComment = "";
    player.infoPath = item.path;
    player.updateInfoText();
    player.showingInfo = true;
    player.stopProgressUpdates();
    player.showDialog(2);
  }
}
