/*
 * Track-info callback for one item. It removes dialog 3, stops the marquee, fills the player's
 * track info fields, marks track info as showing, restarts the marquee and shows dialog 2. Title
 * and description come from the item, and artist, album and year from trackInfo. A null trackInfo
 * blanks artist, album and year. The shoutcast field is always cleared.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591391817_a7ca54ca67$17 implements TrackInfoCallback {
	final Audioplayer_1591391817_a7ca54ca67 player;
	final AudioItem item;

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		player.removeDialog(3);

		player.stopMarquee();

		player.trackInfoTitle = item.title;

		if (trackInfo != null) {
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		} else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}

		player.trackInfoShoutcast = "";

		player.trackInfoDescription = item.description;

		// The fields are pushed to the display before the marquee restarts and dialog 2 opens, so
		// both show the new values.
		player.updateTrackInfo();
		player.showingTrackInfo = true;
		player.startMarquee();
		player.showDialog(2);
	}

	Audioplayer_1591391817_a7ca54ca67$17(Audioplayer_1591391817_a7ca54ca67 player, AudioItem audioitem) {
		this.player = player;
		item = audioitem;
	}
}
