/*
 * Closes dialog 3 and tells the user, through a long toast, that track info could not be obtained;
 * no track info fields are changed.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392072_e812ada1f4$19
implements Runnable {
    final Audioplayer_1591392072_e812ada1f4 outer;

    Audioplayer_1591392072_e812ada1f4$19(Audioplayer_1591392072_e812ada1f4 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
