/*
 * Load listener bound to one player and one item. It passes each loaded result with that item to
 * the player's showTrackInfo. For error codes -3 and -1 it records the failing URL in the player's
 * lastBadHtml, and it ignores all other codes.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591391817_a7ca54ca67$16 implements TrackLoader.LoadListener {
	final Audioplayer_1591391817_a7ca54ca67 player;
	final AudioItem item;

	Audioplayer_1591391817_a7ca54ca67$16(Audioplayer_1591391817_a7ca54ca67 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(LoadResult result) {
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onPlaybackError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			player.lastBadHtml = url;
		}
	}
}
