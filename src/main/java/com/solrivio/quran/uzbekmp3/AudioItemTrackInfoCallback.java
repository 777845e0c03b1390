/*
 * Handles a track-info lookup for one AudioItem by filling the player's track-info fields and then
 * replacing dialog 3 with dialog 2. Title and description always come from the item, and artist,
 * album and year come from the TrackInfo. Unlike AudioItemInfoRunnable, getCurrentTrackInfo is
 * called after the fields are assigned.
 */
package com.solrivio.quran.uzbekmp3;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
	AudioItemTrackInfoCallback(final Audioplayer_1591392199_9ecc2b31b6 audioPlayer, final AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audioPlayer.removeDialog(3);
		audioPlayer.resetDialogState();

		audioPlayer.trackInfoTitle = item.title;
		// A null TrackInfo is treated like an empty result: the dialog still opens, with blank
		// artist, album and year.
		if (info != null) {
			audioPlayer.trackInfoArtist = info.artist;
			audioPlayer.trackInfoAlbum = info.album;
			audioPlayer.trackInfoYear = info.year;
		} else {
			audioPlayer.trackInfoArtist = "";
			audioPlayer.trackInfoAlbum = "";
			audioPlayer.trackInfoYear = "";
		}
		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = item.description;

		audioPlayer.getPlaybackInfo();

		audioPlayer.showingTrackInfo = true;
		audioPlayer.getCurrentTrackInfo();
		audioPlayer.showDialog(2);
	}
	
	private final Audioplayer_1591392199_9ecc2b31b6 audioPlayer;
	private final AudioItem item;
}
