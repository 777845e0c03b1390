/*
 * Receives stream-info lookup results for one AudioItem and passes a successful result to
 * showTrackInfo.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392106_31b2c2cb3b_StreamInfoListener
  implements StreamInfoTask.DownloadCallback
{
  final Audioplayer_1591392106_31b2c2cb3b outer;
  final AudioItem item;

  Audioplayer_1591392106_31b2c2cb3b_StreamInfoListener(Audioplayer_1591392106_31b2c2cb3b activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onInfo(ShoutcastInfo result)
  {
    this.outer.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only HTTP and not-status errors keep the returned HTML in lastBadHtml; other error codes are
    // ignored.
    if ((code == StreamInfoTask.ERROR_HTTP) || (code == StreamInfoTask.ERROR_NOT_STATUS)) {
      this.outer.lastBadHtml = html;
    }
  }
}
