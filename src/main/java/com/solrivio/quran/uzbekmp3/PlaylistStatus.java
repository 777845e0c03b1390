package com.solrivio.quran.uzbekmp3;

/**
 * Where the playlist manager is with a playlist: loading, expanding or saving, and how it ended.
 */
public enum PlaylistStatus {
	/**
	 * Loading, expanding and saving each have a running state and states for how they ended.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
