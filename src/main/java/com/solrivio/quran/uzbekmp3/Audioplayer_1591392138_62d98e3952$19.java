/*
 * Failure path for a track-info lookup: closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, leaving the track-info fields untouched.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392138_62d98e3952$19 implements Runnable
{
    final Audioplayer_1591392138_62d98e3952 audioplayer;
    
    Audioplayer_1591392138_62d98e3952$19(final Audioplayer_1591392138_62d98e3952 audioplayer) {
        this.audioplayer = audioplayer;
    }
    
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
