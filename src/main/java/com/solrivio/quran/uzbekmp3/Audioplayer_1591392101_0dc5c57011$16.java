package com.solrivio.quran.uzbekmp3;

/**
 * Listener for one audio item's stream info; on success it passes the result to the activity.
 */
final class Audioplayer_1591392101_0dc5c57011$16 implements StreamInfoTask.DownloadCallback {
	final Audioplayer_1591392101_0dc5c57011 outer;
	final AudioItem item;
	
	Audioplayer_1591392101_0dc5c57011$16 (Audioplayer_1591392101_0dc5c57011 audioplayer_1591392101_0dc5c, AudioItem audioitem) {
		outer = audioplayer_1591392101_0dc5c;
		item = audioitem;
		
	}
	
	@Override
	public final void onInfo(ShoutcastInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String trackURL, int status) {
		// Only statuses -3 and -1 record the URL in lastBadHtml; any other error is ignored.
		if(status == StreamInfoTask.ERROR_HTTP || status == StreamInfoTask.ERROR_NOT_STATUS) {
			outer.lastBadHtml = trackURL;
		}
	}

}
