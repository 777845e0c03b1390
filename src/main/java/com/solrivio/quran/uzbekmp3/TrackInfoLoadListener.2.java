/*
 * A PageLoader listener tied to one AudioItem. It passes a LoadResult to the player through
 * access$3300 together with that item, and keeps the text of some failed loads in lastBadHtml.
 */
package com.solrivio.quran.uzbekmp3;

final class TrackInfoLoadListener
  implements PageLoader.LoadListener
{
  final Audioplayer_1591392075_6f426f5e0a audioPlayer;
  final AudioItem item;
  
  TrackInfoLoadListener(Audioplayer_1591392075_6f426f5e0a paramAudioplayer_1591392075_6f426f5e0a, AudioItem paramAudioItem)
  {
    audioPlayer = paramAudioplayer_1591392075_6f426f5e0a;
    item = paramAudioItem;
  }
  
  @Override
  public final void onLoadError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the text; every other code leaves lastBadHtml unchanged.
    if ((paramInt == -3) || (paramInt == -1)) {
      audioPlayer.lastBadHtml = paramString;
    }
  }
  
  @Override
  public final void onLoadResult(LoadResult paramLoadResult)
  {
    Audioplayer_1591392075_6f426f5e0a.access$3300(audioPlayer, item, paramLoadResult);
  }
}
