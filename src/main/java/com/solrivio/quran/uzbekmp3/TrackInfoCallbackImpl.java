/*
 * A callback that copies a received TrackInfo into the player's track-info fields and then shows
 * dialog 2 after removing dialog 3. The title and description always come from the AudioItem given
 * to the constructor.
 */
package com.solrivio.quran.uzbekmp3;

final class TrackInfoCallbackImpl
  implements TrackInfoCallback
{
  final Audioplayer_1591392075_6f426f5e0a audioPlayer;
  final AudioItem item;
  
  TrackInfoCallbackImpl(Audioplayer_1591392075_6f426f5e0a paramAudioplayer_1591392075_6f426f5e0a, AudioItem paramAudioItem)
  {
    audioPlayer = paramAudioplayer_1591392075_6f426f5e0a;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    audioPlayer.removeDialog(3);
    Audioplayer_1591392075_6f426f5e0a.access$5300(audioPlayer);
    audioPlayer.trackInfoTitle = item.title;
    // A null TrackInfo blanks artist, album and year instead of failing; the title and description
    // from the item still show.
    if (paramTrackInfo != null)
    {
      audioPlayer.trackInfoArtist = paramTrackInfo.artist;
      audioPlayer.trackInfoAlbum = paramTrackInfo.album;
      audioPlayer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      audioPlayer.trackInfoArtist = "";
      audioPlayer.trackInfoAlbum = "";
      audioPlayer.trackInfoYear = "";
    }
    audioPlayer.trackInfoShoutcast = "";
    audioPlayer.trackInfoDescription = item.description;
    Audioplayer_1591392075_6f426f5e0a.access$5100(audioPlayer);
    audioPlayer.showingTrackInfo = true;
    // Here access$5500 runs after showingTrackInfo is set, while ShowTrackInfoRunnable calls it
    // before filling the fields.
    Audioplayer_1591392075_6f426f5e0a.access$5500(audioPlayer);
    audioPlayer.showDialog(2);
  }
}
