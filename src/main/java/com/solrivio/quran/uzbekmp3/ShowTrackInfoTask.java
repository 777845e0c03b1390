/*
 * Runnable that swaps dialog 3 for dialog 2, filling the player's track-info fields from the
 * item's own title and description only, emptying artist, album, year and stream fields, and
 * clearing trackInfoTask and the pending item.
 */
package com.solrivio.quran.uzbekmp3;

final class ShowTrackInfoTask implements Runnable {

  private final Audioplayer_1591392148_acadbc7cf3 player;
  final AudioItem item;

  ShowTrackInfoTask(Audioplayer_1591392148_acadbc7cf3 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    player.trackInfoTask = null;
    // Here the pending item is cleared before the fields are set, unlike in TrackInfoReceiver.
    player.pendingInfoItem = null;
    player.trackInfoTitle = item.title;
    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.description;
    player.trackInfoScrollY = 0;
    player.showingTrackInfo = true;
    player.showDialog(2);
  }
}
