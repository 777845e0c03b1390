/*
 * Callback given to StreamInfoTask for one AudioItem; it hands received stream info back to the
 * outer activity together with that item.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392082_9ba7363049$16
  implements StreamInfoTask.DownloadCallback
{
  final Audioplayer_1591392082_9ba7363049 outer;
  final AudioItem item;

  Audioplayer_1591392082_9ba7363049$16(Audioplayer_1591392082_9ba7363049 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo info)
  {
    Audioplayer_1591392082_9ba7363049.access$3300(this.outer, this.item, info);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only status codes -1 and -3 are kept, storing the message as the activity's streamError; any
    // other code is ignored.
    if ((code == -1) || (code == -3))
      this.outer.streamError = message;
  }
}
