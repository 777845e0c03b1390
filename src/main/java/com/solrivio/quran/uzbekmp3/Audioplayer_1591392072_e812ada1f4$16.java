/*
 * Relays a stream info result for one audio item back to the activity that created it.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392072_e812ada1f4$16
implements StreamInfoTask.DownloadCallback {
    final Audioplayer_1591392072_e812ada1f4 outer;
    final AudioItem item;

    Audioplayer_1591392072_e812ada1f4$16(Audioplayer_1591392072_e812ada1f4 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        this.outer.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only HTTP and not-status errors store the returned text; any other code leaves
        // lastBadHtml unchanged.
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS) {
            this.outer.lastBadHtml = html;
        }
    }
}
