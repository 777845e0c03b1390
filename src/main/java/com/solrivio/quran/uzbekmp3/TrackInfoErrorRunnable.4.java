/*
 * Replaces dialog 3 on the player with a long toast showing the unable_to_get_track_info string.
 * It leaves all track-info fields and the showingTrackInfo flag unchanged.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(final Audioplayer_1591392199_9ecc2b31b6 audioPlayer) {
		this.audioPlayer = audioPlayer;
	}

	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audioplayer_1591392199_9ecc2b31b6 audioPlayer;
}
