/*
 * Receives the outcome of a StreamInfoTask for one audio item: stream info goes to the outer
 * player's showTrackInfo with the captured item, and some errors keep the returned HTML in
 * lastBadHtml.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392118_1a64f6fc46$16 implements StreamInfoTask.DownloadCallback {
    final Audioplayer_1591392118_1a64f6fc46 outer;
    final AudioItem item;
 
    Audioplayer_1591392118_1a64f6fc46$16(Audioplayer_1591392118_1a64f6fc46 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String lastHtml, int resCode) {
		// Any other error code is ignored, so lastBadHtml keeps its previous value.
		if (resCode == StreamInfoTask.ERROR_HTTP || resCode == StreamInfoTask.ERROR_NOT_STATUS) {
			this.outer.lastBadHtml = lastHtml;
		}
    }
}
