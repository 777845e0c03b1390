package com.solrivio.quran.uzbekmp3;

/**
 * A Shoutcast server's status: whether the stream is up, its listeners, bitrate and song.
 */
public class ShoutcastInfo {
	/**
	 * Stands for no status and is told apart only by reference. Its fields are all zero and its
	 * description empty, like a real status could be.
	 */
	private static final ShoutcastInfo NONE = new ShoutcastInfo();

	public int onlineStatus;
	public int currentListeners;
	public int totalListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Package-private, so only StreamInfoTask.parse and others in the package set it.
	 */
	String description = "";

	/** The one object that stands for no status; compared by reference. */
	public static ShoutcastInfo none() {
		return NONE;
	}

	/** The song now playing. */
	public String getDescription() {
		return description;
	}
}
