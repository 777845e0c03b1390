/*
 * Runnable for a failed track-info lookup that removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final AudioplayerActivity player;

    TrackInfoErrorTask(AudioplayerActivity trackinfoloadertask) {
        player = trackinfoloadertask;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
