/*
 * Runnable that opens the track-info dialog for one item without fetched metadata. It drops the
 * progress dialog, clears the task and pending item, and fills only title and description from the
 * item, leaving the other fields empty.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392144_605c0eb677$18
  implements Runnable
{
  final Audioplayer_1591392144_605c0eb677 outer;
  final AudioItem item;

  Audioplayer_1591392144_605c0eb677$18(Audioplayer_1591392144_605c0eb677 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audioplayer_1591392144_605c0eb677.DIALOG_GETTING_TRACK_INFO);
    this.outer.trackInfoTask = null;
    this.outer.gettingTrackItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // infoScrollY is reset to 0 for each shown item rather than kept from the previous one.
    this.outer.infoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(Audioplayer_1591392144_605c0eb677.DIALOG_SHOW_TRACK_INFO);
  }
}
