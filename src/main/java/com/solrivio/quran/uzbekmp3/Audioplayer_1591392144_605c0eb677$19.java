/*
 * Runnable that removes the track-info progress dialog and shows a long toast saying track info
 * could not be fetched, leaving every track-info field unchanged.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392144_605c0eb677$19
  implements Runnable
{
  final Audioplayer_1591392144_605c0eb677 outer;

  Audioplayer_1591392144_605c0eb677$19(Audioplayer_1591392144_605c0eb677 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(Audioplayer_1591392144_605c0eb677.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
