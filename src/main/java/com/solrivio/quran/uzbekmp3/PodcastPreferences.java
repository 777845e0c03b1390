package com.solrivio.quran.uzbekmp3;

import android.content.Context;

/**
 * The podcast player settings of this app.
 */
public class PodcastPreferences {
	public static PlayerType getPlayerType(Context context) {
		// Always STREAM; the context is not read.
		return PlayerType.STREAM;
	}
}
