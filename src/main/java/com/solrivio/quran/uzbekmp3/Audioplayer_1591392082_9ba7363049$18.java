/*
 * Runnable that shows the info dialog for one AudioItem without track details. It closes dialog 3,
 * takes title and location from the item, blanks artist, album, genre and comment, marks track
 * info as requested and opens dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392082_9ba7363049$18
  implements Runnable
{
  final Audioplayer_1591392082_9ba7363049 outer;
  final AudioItem item;

  Audioplayer_1591392082_9ba7363049$18(Audioplayer_1591392082_9ba7363049 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1591392082_9ba7363049.access$5300(this.outer);
    Audioplayer_1591392082_9ba7363049.access$5500(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    Audioplayer_1591392082_9ba7363049.access$5100(this.outer);
    this.outer.trackInfoRequested = true;
    this.outer.showDialog(2);
  }
}
