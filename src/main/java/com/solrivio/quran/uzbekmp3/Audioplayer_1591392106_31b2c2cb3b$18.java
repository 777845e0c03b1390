package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392106_31b2c2cb3b$18
  implements Runnable
{
  final Audioplayer_1591392106_31b2c2cb3b outer;
  final AudioItem item;

  Audioplayer_1591392106_31b2c2cb3b$18(Audioplayer_1591392106_31b2c2cb3b activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    // Refreshes before the fields are set, unlike $17, which refreshes after.
    this.outer.refreshTrackInfoViews();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoFields();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
