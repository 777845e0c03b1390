/*
 * Fills the owner's track info fields from the item alone, blanking artist, album, year and
 * shoutcast text, then swaps dialog 3 for dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class TrackInfoFallback
  implements Runnable
{
  final Audioplayer_1591392115_88d7611fb8 owner;
  final AudioItem item;

  TrackInfoFallback(Audioplayer_1591392115_88d7611fb8 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Clearing the task and pending item marks the lookup as finished.
    this.owner.trackInfoTask = null;
    this.owner.pendingInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
