/*
 * A Runnable that opens the info dialog for one item using only its title and path. It clears
 * dialog 3 and any pending info request, stops progress updates, blanks the other fields and then
 * shows dialog 2.
 */
package com.weldania.lguipankterbaruofln;

final class AudioplayerShowTrackInfoTask implements Runnable {
  final Audioplayer_1600054074_4615d2424f player;
  final AudioItem item;

  AudioplayerShowTrackInfoTask(final Audioplayer_1600054074_4615d2424f player, final AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    player.cancelInfoRequest();
    player.stopProgressUpdates();
    player.infoTitle = item.title;
    player.infoArtist = "";
    player.infoAlbum = "";
    player.infoGenre = "";
    player.infoComment = "";
    player.infoPath = item.path;
    player.updateInfoText();
    player.showingInfo = true;
    player.showDialog(2);
  }
}
