/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392002_cdeef328b9$19 implements Runnable {

   final Audioplayer_1591392002_cdeef328b9 audioplayer;

   Audioplayer_1591392002_cdeef328b9$19(Audioplayer_1591392002_cdeef328b9 audioplayer) {
      this.audioplayer = audioplayer;
   }

   @Override
   public final void run() {
      this.audioplayer.removeDialog(3);
      // A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, 1).show();
   }
}
