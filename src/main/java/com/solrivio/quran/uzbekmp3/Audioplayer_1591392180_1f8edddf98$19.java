/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, leaving the
 * player's track-info fields untouched.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392180_1f8edddf98$19
implements Runnable {
    final Audioplayer_1591392180_1f8edddf98 player;

    Audioplayer_1591392180_1f8edddf98$19(Audioplayer_1591392180_1f8edddf98 audioplayer_1591392180_1f8edddf98) {
        this.player = audioplayer_1591392180_1f8edddf98;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
