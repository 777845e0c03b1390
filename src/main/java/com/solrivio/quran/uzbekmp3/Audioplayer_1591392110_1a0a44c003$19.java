/*
 * Runnable that closes dialog 3 and tells the user the track info could not be fetched.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392110_1a0a44c003$19 implements Runnable {

    Audioplayer_1591392110_1a0a44c003$19(Audioplayer_1591392110_1a0a44c003 activity) {
        super();
        this$0 = activity;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1591392110_1a0a44c003 this$0;
}
