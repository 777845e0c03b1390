/*
 * Callback that fills the player's track-info fields from the item's title and description and a
 * TrackInfo result, then swaps dialog 3 for dialog 2. It also clears trackInfoTask and the pending
 * item.
 */
package com.solrivio.quran.uzbekmp3;

final class TrackInfoReceiver implements TrackInfoCallback {

  private final Audioplayer_1591392148_acadbc7cf3 player;
  private AudioItem item;

  TrackInfoReceiver(Audioplayer_1591392148_acadbc7cf3 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    player.removeDialog(3);
    player.trackInfoTask = null;
    player.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings rather than null; the stream
    // field is emptied in either case.
    if (info != null) {
      player.trackInfoArtist = info.artist;
      player.trackInfoAlbum = info.album;
      player.trackInfoYear = info.year;
    } else {
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
    }
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.description;
    player.trackInfoScrollY = 0;
    player.showingTrackInfo = true;
    player.pendingInfoItem = null;
    // Dialog 2 is shown only after the pending item is cleared, so it opens with the new values.
    player.showDialog(2);
  }
}
