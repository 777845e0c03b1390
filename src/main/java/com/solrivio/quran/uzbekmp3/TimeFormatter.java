package com.solrivio.quran.uzbekmp3;

import java.util.Locale;

/**
 * Shows a time in milliseconds as minutes and seconds, "m:ss".
 */
public class TimeFormatter {
	public static String format(int milliseconds) {
		// A negative time shows as 0:00. 61500 ms gives "1:01", and 3725000 ms gives "62:05".
		int seconds = Math.max(milliseconds, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
