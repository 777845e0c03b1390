/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be retrieved;
 * the track-info fields are left unchanged.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392101_0dc5c57011$19 implements Runnable {
	final Audioplayer_1591392101_0dc5c57011 outer;
	
	Audioplayer_1591392101_0dc5c57011$19 (Audioplayer_1591392101_0dc5c57011 audioplayer_1591392101_0dc5c) {
		super();
		outer = audioplayer_1591392101_0dc5c;
		
	}

	@Override
	public final void run() {
	    outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
