package com.solrivio.quran.uzbekmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other PendingIntent of the app uses.
 */
public class RequestCodes {
	/**
	 * The first code handed out is 101. The atomic increment gives concurrent callers different
	 * codes.
	 */
	private static final AtomicInteger last = new AtomicInteger(100);

	public static int next() {
		return last.incrementAndGet();
	}
}
