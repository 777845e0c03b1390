package com.solrivio.quran.uzbekmp3;

/**
 * A connection to the audio download cache.
 */
public interface CacheConnection {
	interface StatusListener {
		/**
		 * Receives the URI whose cache state changed, together with its new state.
		 */
		void onStatusChanged(String fromURI, CacheItem.CacheState status);
	}
}
