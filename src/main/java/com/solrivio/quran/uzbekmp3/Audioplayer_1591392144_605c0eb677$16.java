package com.solrivio.quran.uzbekmp3;

/**
 * Callback for a stream info lookup on one audio item.
 */
final class Audioplayer_1591392144_605c0eb677$16
  implements StreamInfoTask.DownloadCallback
{
  final Audioplayer_1591392144_605c0eb677 outer;
  final AudioItem item;

  Audioplayer_1591392144_605c0eb677$16(Audioplayer_1591392144_605c0eb677 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfo(ShoutcastInfo paramShoutcastInfo)
  {
    this.outer.prepareTrackInfo(this.item, paramShoutcastInfo);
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
