/*
 * Shows track info for one item using only the item's own data. It removes dialog 3, restarts the
 * marquee and sets the title and description from the item. It blanks artist, album, year and
 * shoutcast, then shows dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591391817_a7ca54ca67$18 implements Runnable {
	final Audioplayer_1591391817_a7ca54ca67 player;
	final AudioItem item;

	@Override
	public final void run() {
		player.removeDialog(3);

		player.stopMarquee();
		// Unlike the TrackInfoCallback in $17, this restarts the marquee before the fields change.
		player.startMarquee();

		player.trackInfoTitle = item.title;

		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";

		player.trackInfoDescription = item.description;

		player.updateTrackInfo();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}

	Audioplayer_1591391817_a7ca54ca67$18(Audioplayer_1591391817_a7ca54ca67 player, AudioItem audioitem) {
		this.player = player;
		item = audioitem;
	}
}
