package com.solrivio.quran.uzbekmp3;

final class AudioPlayerDownloadListener implements ShoutcastInfoDownloader.DownloadCallback {
	final Audioplayer_1591392078_ad62e45ea1 audioPlayer;
	final AudioItem item;

	AudioPlayerDownloadListener(
			final Audioplayer_1591392078_ad62e45ea1 audioPlayer,
			final AudioItem audioItem) {
		this.audioPlayer = audioPlayer;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(final ShoutcastInfo shoutcastInfo) {
		audioPlayer.fetchTrackInfo(item, shoutcastInfo);
	}

	/**
	 * Only the two negative codes below store the result text; other errors are ignored.
	 */
	@Override
	public final void onDownloadError(final String downloadResult,
			final int statusCode) {
		final int HTML_STATUS_CODE = -3;
		final int MANIFEST_STATUS_CODE = -1;
		if (statusCode == HTML_STATUS_CODE
				|| statusCode == MANIFEST_STATUS_CODE) {
			audioPlayer.lastBadHtml = downloadResult;
		}
	}
}
