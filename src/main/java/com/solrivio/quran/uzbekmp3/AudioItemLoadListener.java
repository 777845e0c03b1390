/*
 * Download callback for one AudioItem that passes a successful result, together with the item, to
 * the player's saveTrackInfo. On failure it stores the returned HTML in lastBadHtml, but only for
 * error codes -3 and -1.
 */
package com.solrivio.quran.uzbekmp3;

final class AudioItemLoadListener implements DownloadManager.LoadListener {
	AudioItemLoadListener(final Audioplayer_1591392199_9ecc2b31b6 audioPlayer, final AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final LoadResult result) {
		audioPlayer.saveTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Any other error code is ignored, so lastBadHtml keeps whatever value it had before.
		if ((errorCode == -3) || (errorCode == -1)) {
			audioPlayer.lastBadHtml = html;
		}
	}
	
	private final Audioplayer_1591392199_9ecc2b31b6 audioPlayer;
	private final AudioItem item;
}
