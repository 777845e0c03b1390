/*
 * Handles a Shoutcast info download for one audio item: received info is shown on the owner for
 * that item, and error text is kept only for two error codes.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392152_7ca73144b7$16 implements ShoutcastInfoFetcher.DownloadCallback {
	final Audioplayer_1591392152_7ca73144b7 owner;
	final AudioItem item;

	Audioplayer_1591392152_7ca73144b7$16(Audioplayer_1591392152_7ca73144b7 audioplayer_1591392152_7ca73144b, AudioItem audioitem) {
		owner = audioplayer_1591392152_7ca73144b;
		item = audioitem;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String as, int i) {
		// Only codes -3 and -1 store the text in owner.lastBadHtml; other errors are dropped.
		if (i == -3 || i == -1)
			owner.lastBadHtml = as;
	}
}
