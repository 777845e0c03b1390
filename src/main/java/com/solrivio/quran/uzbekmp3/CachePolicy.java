package com.solrivio.quran.uzbekmp3;

/**
 * How this app uses the audio download cache: downloads are allowed and kept, and downloads left
 * queued are not started again by themselves.
 */
public class CachePolicy {
	public static boolean isDownloadAllowed() {
		return true;
	}

	public static boolean keepDownloaded() {
		return true;
	}

	/**
	 * Always false, so downloads left queued are never restarted without an explicit request.
	 */
	public static boolean downloadQueued() {
		return false;
	}
}
