/*
 * Fills the player's track-info fields from an AudioItem alone and then shows dialog 2 in place of
 * dialog 3. Title and description come from the item, while artist, album, year and shoutcast are
 * set to empty strings. getCurrentTrackInfo runs before these assignments, so the values written
 * here are the ones present when getPlaybackInfo and showDialog run.
 */
package com.solrivio.quran.uzbekmp3;

final class AudioItemInfoRunnable implements Runnable {
	AudioItemInfoRunnable(final Audioplayer_1591392199_9ecc2b31b6 audioPlayer, final AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		audioPlayer.resetDialogState();
		audioPlayer.getCurrentTrackInfo();

		audioPlayer.trackInfoTitle = item.title;
		audioPlayer.trackInfoArtist = "";
		audioPlayer.trackInfoAlbum = "";
		audioPlayer.trackInfoYear = "";
		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = item.description;

		audioPlayer.getPlaybackInfo();

		audioPlayer.showingTrackInfo = true;
		audioPlayer.showDialog(2);
	}
	
	private final Audioplayer_1591392199_9ecc2b31b6 audioPlayer;
	private final AudioItem item;
}
