/*
 * Runnable that closes dialog 3 and shows a long toast reporting that track info could not be
 * obtained.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392094_f6a3e9095e$19 implements Runnable {
	final Audioplayer_1591392094_f6a3e9095e activity;

	Audioplayer_1591392094_f6a3e9095e$19(Audioplayer_1591392094_f6a3e9095e activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
}
