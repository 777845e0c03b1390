/*
 * Fallback used when no track info is available. It fills the player's track-info fields from the
 * AudioItem's title and description alone and leaves artist, album, year and shoutcast text empty,
 * then refreshes the view and shows dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392125_a883e1b725$18 implements Runnable {
	final Audioplayer_1591392125_a883e1b725 player;
	final AudioItem item;

	Audioplayer_1591392125_a883e1b725$18(Audioplayer_1591392125_a883e1b725 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void run() {
		player.removeDialog(3); // hide wait dialog
		player.unbindTrackInfoService();
		player.showShoutcastOrDescription();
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
};
