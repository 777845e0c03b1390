/*
 * Callback that fills the player's track-info fields from a fetch result for one item and opens
 * the track-info dialog. It first removes the progress dialog and clears the running task and the
 * pending item.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392144_605c0eb677$17
  implements TrackInfoCallback
{
  final Audioplayer_1591392144_605c0eb677 outer;
  final AudioItem item;

  Audioplayer_1591392144_605c0eb677$17(Audioplayer_1591392144_605c0eb677 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(Audioplayer_1591392144_605c0eb677.DIALOG_GETTING_TRACK_INFO);
    this.outer.trackInfoTask = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings;
    // title and description always come from the item.
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // The shoutcast field is cleared on both paths, so a value left from an earlier stream is
    // never shown for this item.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.infoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.gettingTrackItem = null;
    this.outer.showDialog(Audioplayer_1591392144_605c0eb677.DIALOG_SHOW_TRACK_INFO);
  }
}
