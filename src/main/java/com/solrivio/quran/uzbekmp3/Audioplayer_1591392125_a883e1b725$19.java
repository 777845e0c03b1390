/*
 * Removes the wait dialog and shows a long toast saying the track info could not be obtained; no
 * track-info fields are changed.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392125_a883e1b725$19 implements Runnable {
	final Audioplayer_1591392125_a883e1b725 player;

	Audioplayer_1591392125_a883e1b725$19(Audioplayer_1591392125_a883e1b725 player) {
		this.player = player;
	}
	
	@Override
	public final void run() {
		player.removeDialog(3); // hide wait dialog
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG). show();
	}
};
