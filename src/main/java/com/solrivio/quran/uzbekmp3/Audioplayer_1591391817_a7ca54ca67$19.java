/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the player
 * as the context.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591391817_a7ca54ca67$19 implements Runnable {
	final Audioplayer_1591391817_a7ca54ca67 player;

	@Override
	public final void run() {
		player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	Audioplayer_1591391817_a7ca54ca67$19(Audioplayer_1591391817_a7ca54ca67 player) {
		this.player = player;
	}
}
