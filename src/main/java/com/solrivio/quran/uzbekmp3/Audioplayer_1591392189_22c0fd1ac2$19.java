/*
 * Closes dialog 3 and tells the user that track info could not be obtained.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392189_22c0fd1ac2$19 implements Runnable {

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The duration 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audioplayer_1591392189_22c0fd1ac2 outer;

	Audioplayer_1591392189_22c0fd1ac2$19(Audioplayer_1591392189_22c0fd1ac2 audioplayer_1591392189_22c0fd1ac2) {
		outer = audioplayer_1591392189_22c0fd1ac2;
	}
}
