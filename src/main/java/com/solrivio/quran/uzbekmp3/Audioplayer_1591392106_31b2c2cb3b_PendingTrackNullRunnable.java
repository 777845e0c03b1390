/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, leaving the
 * activity's track-info fields unchanged.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392106_31b2c2cb3b_PendingTrackNullRunnable
  implements Runnable
{
  final Audioplayer_1591392106_31b2c2cb3b outer;

  Audioplayer_1591392106_31b2c2cb3b_PendingTrackNullRunnable(Audioplayer_1591392106_31b2c2cb3b activity)
  {
    this.outer = activity;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
