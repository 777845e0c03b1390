/*
 * Has the same effect as FileInfoListener given a null info: the title and description come from
 * the item, every other track-info field is emptied, and dialog 3 is replaced by dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392106_31b2c2cb3b_NoTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1591392106_31b2c2cb3b outer;
  final AudioItem item;

  Audioplayer_1591392106_31b2c2cb3b_NoTrackInfoRunnable(Audioplayer_1591392106_31b2c2cb3b activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.pendingTrackItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
