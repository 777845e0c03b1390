package com.solrivio.quran.uzbekmp3;

/**
 * Shows the track info dialog with only the item's own title and description, all tag fields
 * blank.
 */
final class Audioplayer$18
  implements Runnable
{
  final Audioplayer outer;
  final AudioItem item;

  Audioplayer$18(Audioplayer paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer.access$5300(this.outer);
    Audioplayer.access$5500(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audioplayer.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
