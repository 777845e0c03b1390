package com.solrivio.quran.uzbekmp3;

/**
 * How the audio is played: streamed by the player from its source.
 */
public enum PlayerType {
	/**
	 * The only type. PodcastPreferences always returns it.
	 */
	STREAM
}
