package com.solrivio.quran.uzbekmp3;

/**
 * The tags read from a track.
 */
public class TrackInfo {
	/**
	 * Every tag starts as an empty string, not null.
	 */
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public String genre = "";
	/** The length in milliseconds, as the tags give it. */
	public String duration = "";
	/** Where the album art can be fetched; tags hold the picture itself, not a link, so none. */
	public String album_art_uri = "";

	/** The tags' duration in milliseconds, or 0 when it is missing or not a number. */
	public static int durationStringToInteger(String duration) {
		try {
			// Spaces around the number are allowed, so " 1500 " gives 1500. "1.5e3" or null gives
			// 0.
			return Integer.parseInt(duration.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}
}
