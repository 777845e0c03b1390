/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1591392115_88d7611fb8 owner;

  TrackInfoErrorRunnable(Audioplayer_1591392115_88d7611fb8 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
