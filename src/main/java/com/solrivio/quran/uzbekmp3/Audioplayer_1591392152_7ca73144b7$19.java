/*
 * Removes dialog 3 from the owner and shows a toast, with the owner as context, saying that track
 * info could not be obtained.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392152_7ca73144b7$19 implements Runnable {
	final Audioplayer_1591392152_7ca73144b7 owner;

	Audioplayer_1591392152_7ca73144b7$19(Audioplayer_1591392152_7ca73144b7 audioplayer_1591392152_7ca73144b) {
		owner = audioplayer_1591392152_7ca73144b;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
