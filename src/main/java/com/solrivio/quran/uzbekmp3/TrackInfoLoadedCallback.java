/*
 * Completes a track info lookup for one item: copies artist, album and year from the result, takes
 * title and description from the item, clears the pending task and item, and swaps dialog 3 for
 * dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Audioplayer_1591392115_88d7611fb8 owner;
  final AudioItem item;

  TrackInfoLoadedCallback(Audioplayer_1591392115_88d7611fb8 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingInfoItem = null;
    this.owner.showDialog(2);
  }
}
