package com.solrivio.quran.uzbekmp3;

/**
 * The cache's record of one URI: its state, where its file is, how far its download got and
 * whether the download finished.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public CacheState state = CacheState.NONE;
	public String path = "";
	public int progress;
	public boolean finished;

	/**
	 * Returns a new item on each call, so callers can change it without touching any other item.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
