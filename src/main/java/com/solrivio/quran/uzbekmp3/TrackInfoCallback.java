package com.solrivio.quran.uzbekmp3;

/**
 * Gets a track's tags, or null when none could be read.
 */
public interface TrackInfoCallback {
	/**
	 * The info may be null, so an implementation must check before reading its fields.
	 */
	void onTrackInfo(TrackInfo info);
}
