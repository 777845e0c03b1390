/*
 * Receives the outcome of a stream info request for one AudioItem and passes it to the owning
 * player.
 */
package com.solrivio.quran.uzbekmp3;

final class ShoutcastLoadCallback
  implements StreamInfoTask.DownloadCallback
{
  final Audioplayer_1591392115_88d7611fb8 owner;
  final AudioItem item;

  ShoutcastLoadCallback(Audioplayer_1591392115_88d7611fb8 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfo(ShoutcastInfo info)
  {
    this.owner.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String response, int resultCode)
  {
    // Only HTTP and non-status errors keep the response in lastBadHtml; other error codes are
    // ignored.
    if ((resultCode == StreamInfoTask.ERROR_HTTP) || (resultCode == StreamInfoTask.ERROR_NOT_STATUS))
      this.owner.lastBadHtml = response;
  }
}
