/*
 * A Runnable that fills the player's track-info fields from an AudioItem alone and then shows
 * dialog 2. It removes dialog 3 first, leaves artist, album, year and shoutcast empty, and takes
 * the title and description from the item.
 */
package com.solrivio.quran.uzbekmp3;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1591392075_6f426f5e0a audioPlayer;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audioplayer_1591392075_6f426f5e0a paramAudioplayer_1591392075_6f426f5e0a, AudioItem paramAudioItem)
  {
    audioPlayer = paramAudioplayer_1591392075_6f426f5e0a;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    audioPlayer.removeDialog(3);
    Audioplayer_1591392075_6f426f5e0a.access$5300(audioPlayer);
    Audioplayer_1591392075_6f426f5e0a.access$5500(audioPlayer);
    audioPlayer.trackInfoTitle = item.title;
    audioPlayer.trackInfoArtist = "";
    audioPlayer.trackInfoAlbum = "";
    audioPlayer.trackInfoYear = "";
    audioPlayer.trackInfoShoutcast = "";
    audioPlayer.trackInfoDescription = item.description;
    Audioplayer_1591392075_6f426f5e0a.access$5100(audioPlayer);
    // The flag is set before showDialog, so the dialog opens with showingTrackInfo already true.
    audioPlayer.showingTrackInfo = true;
    audioPlayer.showDialog(2);
  }
}
