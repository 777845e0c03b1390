/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392082_9ba7363049$19
  implements Runnable
{
  final Audioplayer_1591392082_9ba7363049 outer;

  Audioplayer_1591392082_9ba7363049$19(Audioplayer_1591392082_9ba7363049 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
