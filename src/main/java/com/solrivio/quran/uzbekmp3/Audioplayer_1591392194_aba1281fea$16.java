/*
 * Passes a fetched ShoutcastInfo result to the player's showTrackInfo for the given item. On
 * error, it keeps the returned HTML in lastBadHtml, but only for codes -3 and -1.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392194_aba1281fea$16 implements DownloadManager.DownloadCallback {
	final Audioplayer_1591392194_aba1281fea audioPlayer;
	final AudioItem item;

	Audioplayer_1591392194_aba1281fea$16(final Audioplayer_1591392194_aba1281fea audioPlayer,
			final AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		audioPlayer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int code) {
		if (code == -3 || code == -1) {
			audioPlayer.lastBadHtml = html;
		}
	}
};
