/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392194_aba1281fea$19 implements Runnable {
    final Audioplayer_1591392194_aba1281fea audioPlayer;

    Audioplayer_1591392194_aba1281fea$19(final Audioplayer_1591392194_aba1281fea audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, 1).show();
    }
}
