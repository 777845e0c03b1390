/*
 * Forwards stream info download results for one audio item to the player: info goes to
 * showTrackInfo with that item, and some failures store their raw result.
 */
package com.solrivio.quran.uzbekmp3;

final class AudioPlayerDownloadListener implements StreamInfoTask.DownloadCallback {
	final Audioplayer_1591392078_ad62e45ea1 audioPlayer;
	final AudioItem item;

	AudioPlayerDownloadListener(
			final Audioplayer_1591392078_ad62e45ea1 audioPlayer,
			final AudioItem audioItem) {
		this.audioPlayer = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void onInfo(final ShoutcastInfo shoutcastInfo) {
		audioPlayer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(final String downloadResult,
			final int statusCode) {
		final int HTML_STATUS_CODE = -3;
		final int MANIFEST_STATUS_CODE = -1;
		// Only codes -3 and -1 store the text; any other code leaves lastBadHtml as it was.
		if (statusCode == HTML_STATUS_CODE
				|| statusCode == MANIFEST_STATUS_CODE) {
			audioPlayer.lastBadHtml = downloadResult;
		}
	}
}
