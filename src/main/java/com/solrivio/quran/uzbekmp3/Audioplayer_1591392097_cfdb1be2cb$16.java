/*
 * Passes stream-info results for one audio item back to the player: received info is shown for
 * that item, and the raw response from HTTP or status errors is kept in lastBadHtml.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392097_cfdb1be2cb$16 implements StreamInfoTask.DownloadCallback {

	final Audioplayer_1591392097_cfdb1be2cb outer;
	final AudioItem item;

	Audioplayer_1591392097_cfdb1be2cb$16(Audioplayer_1591392097_cfdb1be2cb audioplayer, AudioItem av) {
		this.outer = audioplayer;
		this.item = av;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String data, int errorCode) {
		if (errorCode == StreamInfoTask.ERROR_HTTP || errorCode == StreamInfoTask.ERROR_NOT_STATUS)
			outer.lastBadHtml = data;
	}
}
