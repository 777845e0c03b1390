/*
 * Receives stream-info results for one AudioItem and passes the info to the player. For error
 * codes -3 or -1 it keeps the returned HTML in the player's lastBadHtml, and it ignores other
 * errors.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392125_a883e1b725$16 implements StreamInfoTask.DownloadCallback {
	final Audioplayer_1591392125_a883e1b725 player;
	final AudioItem item;

	Audioplayer_1591392125_a883e1b725$16(Audioplayer_1591392125_a883e1b725 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onInfo(ShoutcastInfo info) {
		player.showShoutcastInfo(item, info);
	}

	@Override
	public final void onError(String html, int error) {
		if (error == -3 || error == -1) {
			player.lastBadHtml = html;
		}
	}
};
