/*
 * Callback tied to one audio item for a stream-info request. Successful info goes with that item
 * to the player's prepareTrackInfo, and HTTP or not-status errors store the returned HTML in the
 * player's lastBadHtml.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392144_605c0eb677$16
  implements StreamInfoTask.DownloadCallback
{
  final Audioplayer_1591392144_605c0eb677 outer;
  final AudioItem item;

  Audioplayer_1591392144_605c0eb677$16(Audioplayer_1591392144_605c0eb677 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onInfo(ShoutcastInfo info)
  {
    this.outer.prepareTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Other error codes are ignored, so lastBadHtml keeps its previous value.
    if ((code == StreamInfoTask.ERROR_HTTP) || (code == StreamInfoTask.ERROR_NOT_STATUS))
      this.outer.lastBadHtml = html;
  }
}
