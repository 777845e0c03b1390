package com.solrivio.quran.uzbekmp3;

/**
 * Callback for a stream info lookup on one audio item.
 */
final class Audioplayer$16
  implements StreamInfoTask.DownloadCallback
{
  final Audioplayer outer;
  final AudioItem item;

  Audioplayer$16(Audioplayer paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfo(ShoutcastInfo paramShoutcastInfo)
  {
    Audioplayer.access$3300(this.outer, this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text as the last bad HTML; other errors are
    // ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.lastBadHtml = paramString;
  }
}
