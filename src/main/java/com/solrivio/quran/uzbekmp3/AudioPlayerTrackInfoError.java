/*
 * On a track info failure it closes the progress dialog and shows a long toast with the failure
 * message, leaving trackInfoTask and pendingInfoItem untouched.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class AudioPlayerTrackInfoError implements Runnable {
	final Audioplayer_1591392078_ad62e45ea1 audioPlayer;

	AudioPlayerTrackInfoError(final Audioplayer_1591392078_ad62e45ea1 audioPlayer) {
		this.audioPlayer = audioPlayer;
	}

	@Override
	public final void run() {
		// dismiss the progress dialog
		audioPlayer.removeDialog(3);
		final int MESSAGE_DURATION = Toast.LENGTH_LONG;
		final int MESSAGE_ID = R.string.unable_to_get_track_info;
		Toast.makeText(audioPlayer, MESSAGE_ID, MESSAGE_DURATION).show();
	}
}
