/*
 * Handles a track-info result for one AudioItem: it removes the wait dialog, unbinds the track
 * info service, fills the player's track-info fields from the item and the result, refreshes the
 * view and shows dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392125_a883e1b725$17 implements TrackInfoCallback {
	final Audioplayer_1591392125_a883e1b725 player;
	final AudioItem item;

	Audioplayer_1591392125_a883e1b725$17(Audioplayer_1591392125_a883e1b725 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3); // hide wait dialog
		player.unbindTrackInfoService();
		player.trackInfoTitle = item.title;
		// When the result is null, artist, album and year are set to empty strings so values from
		// an earlier track do not remain.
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
		player.updateTrackInfo();
		player.showingTrackInfo = true;
		player.showShoutcastOrDescription();
		player.showDialog(2);
	}
};
