/*
 * Receives stream info results for one audio item, forwarding any info to the activity for
 * display.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392094_f6a3e9095e$16 implements StreamInfoTask.DownloadCallback {
	final Audioplayer_1591392094_f6a3e9095e activity;
	final AudioItem item;
	
	Audioplayer_1591392094_f6a3e9095e$16(Audioplayer_1591392094_f6a3e9095e activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		this.activity.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(String url,
			int errorCode) {
		// Only these two error codes record the URL in lastBadHtml; any other code is silently
		// dropped.
		if ( errorCode == StreamInfoTask.ERROR_HTTP ||
				errorCode == StreamInfoTask.ERROR_NOT_STATUS ) {
			this.activity.lastBadHtml = url;
		}
	}
}
