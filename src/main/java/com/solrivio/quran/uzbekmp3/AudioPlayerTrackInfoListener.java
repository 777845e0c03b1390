/*
 * Applies fetched track info for one item to the player: closes the progress dialog, clears the
 * task, fills the title, description and any artist, album and year, resets scrolling and opens
 * the track info dialog.
 */
package com.solrivio.quran.uzbekmp3;

final class AudioPlayerTrackInfoListener implements TrackInfoCallback {
	final Audioplayer_1591392078_ad62e45ea1 audioPlayer;
	final AudioItem item;

	AudioPlayerTrackInfoListener(
			final Audioplayer_1591392078_ad62e45ea1 audioPlayer,
			final AudioItem audioItem) {
		this.audioPlayer = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// dismiss the progress dialog
		audioPlayer.removeDialog(3);
		audioPlayer.trackInfoTask = null;
		audioPlayer.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with blank artist, album and year rather than
		// values left from an earlier item.
		if (trackInfo != null) {
			audioPlayer.trackInfoArtist = trackInfo.artist;
			audioPlayer.trackInfoAlbum = trackInfo.album;
			audioPlayer.trackInfoYear = trackInfo.year;
		} else {
			audioPlayer.trackInfoArtist = "";
			audioPlayer.trackInfoAlbum = "";
			audioPlayer.trackInfoYear = "";
		}

		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = item.description;
		audioPlayer.trackInfoScrollY = 0;
		audioPlayer.showingTrackInfo = true;
		audioPlayer.pendingInfoItem = null;
		// show the track info dialog
		audioPlayer.showDialog(2);
	}
}
