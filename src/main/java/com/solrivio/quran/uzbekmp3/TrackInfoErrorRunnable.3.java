/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer player;

    TrackInfoErrorRunnable(Audioplayer player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
