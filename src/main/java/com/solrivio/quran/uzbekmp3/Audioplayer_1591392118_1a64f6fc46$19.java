/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message, leaving the
 * outer player's track info fields unchanged.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392118_1a64f6fc46$19 implements Runnable {
    final Audioplayer_1591392118_1a64f6fc46 outer;
 
    Audioplayer_1591392118_1a64f6fc46$19(Audioplayer_1591392118_1a64f6fc46 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
