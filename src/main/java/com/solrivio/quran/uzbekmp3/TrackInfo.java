package com.solrivio.quran.uzbekmp3;

/**
 * The tags read from a track.
 */
public class TrackInfo {
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
}
