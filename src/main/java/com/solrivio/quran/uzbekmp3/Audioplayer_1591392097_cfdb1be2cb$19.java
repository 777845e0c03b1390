/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392097_cfdb1be2cb$19 implements Runnable {

	final Audioplayer_1591392097_cfdb1be2cb outer;

	Audioplayer_1591392097_cfdb1be2cb$19( Audioplayer_1591392097_cfdb1be2cb audioplayer ) {
		this.outer = audioplayer;
	}

	@Override public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
