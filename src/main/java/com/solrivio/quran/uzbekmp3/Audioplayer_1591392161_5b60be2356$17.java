/*
 * Fills the player's track-info fields for one item from a TrackInfo result, then swaps the wait
 * dialog for the track-info dialog.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392161_5b60be2356$17 implements TrackInfoCallback {

	final Audioplayer_1591392161_5b60be2356 player;
	final AudioItem item;

	Audioplayer_1591392161_5b60be2356$17(final Audioplayer_1591392161_5b60be2356 player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tri) {
		// Dialog 3 is the wait dialog, dialog 2 shows the track info
		player.removeDialog(3);
		player.clearTrackInfoFlags();
		player.infoTitle = item.title;
		// A null result blanks artist, album and year; title and description always come from the
		// item, and the Shoutcast field is always emptied.
		if (tri == null) {
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
		} else {
			player.infoArtist = tri.artist;
			player.infoAlbum = tri.album;
			player.infoYear = tri.year;
		}
		player.infoShoutcast = "";
		player.infoDescription = item.description;
		player.updateTrackInfo();
		player.showingTrackInfo = true;
		player.markTrackInfoAvailable();
		player.showDialog(2);
	}

}
