package com.solrivio.quran.uzbekmp3;

/**
 * Shows the track info dialog with only the item's title and description, leaving the other fields
 * blank.
 */
final class AudioPlayerShowTrackDialog implements Runnable {
	final Audioplayer_1591392078_ad62e45ea1 audioPlayer;
	final AudioItem item;

	AudioPlayerShowTrackDialog(
			final Audioplayer_1591392078_ad62e45ea1 audioPlayer,
			final AudioItem audioItem) {
		this.audioPlayer = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void run() {
		// dismiss the progress dialog
		audioPlayer.removeDialog(3);
		audioPlayer.trackInfoTask = null;
		// The pending item is cleared before the fields are filled and before showingTrackInfo is set,
		// the reverse of the order in AudioPlayerTrackInfoListener.
		audioPlayer.pendingInfoItem = null;
		audioPlayer.trackInfoTitle = item.title;
		audioPlayer.trackInfoArtist = "";
		audioPlayer.trackInfoAlbum = "";
		audioPlayer.trackInfoYear = "";
		audioPlayer.trackInfoShoutcast = "";
		audioPlayer.trackInfoDescription = item.description;
		audioPlayer.trackInfoScrollY = 0;
		audioPlayer.showingTrackInfo = true;
		// show the track info dialog
		audioPlayer.showDialog(2);
	}
}
