/*
 * Track-info callback for one AudioItem. It closes dialog 3 and fills the activity's info fields
 * from trackInfo, or with blank strings when trackInfo is null, while title and location come from
 * the item itself. It then marks track info as requested and opens dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392082_9ba7363049$17
  implements TrackInfoCallback
{
  final Audioplayer_1591392082_9ba7363049 outer;
  final AudioItem item;

  Audioplayer_1591392082_9ba7363049$17(Audioplayer_1591392082_9ba7363049 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer_1591392082_9ba7363049.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    // The comment is cleared whether or not trackInfo arrived.
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    Audioplayer_1591392082_9ba7363049.access$5100(this.outer);
    this.outer.trackInfoRequested = true;
    Audioplayer_1591392082_9ba7363049.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
