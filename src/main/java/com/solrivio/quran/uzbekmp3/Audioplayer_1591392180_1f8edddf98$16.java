/*
 * Callback from a StreamInfoTask for one audio item. Stream info goes to the player to display for
 * that item. On an HTTP or non-status error, the received text is kept in the player's
 * lastBadHtml; other error codes are ignored.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392180_1f8edddf98$16
implements StreamInfoTask.DownloadCallback {
    final Audioplayer_1591392180_1f8edddf98 player;
    final com.solrivio.quran.uzbekmp3.AudioItem item;

    Audioplayer_1591392180_1f8edddf98$16(Audioplayer_1591392180_1f8edddf98 audioplayer_1591392180_1f8edddf98,
                                         com.solrivio.quran.uzbekmp3.AudioItem audioItem) {
        this.player = audioplayer_1591392180_1f8edddf98;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        this.player.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String receivedData, int statusCode) {
        if (statusCode == StreamInfoTask.ERROR_HTTP || statusCode == StreamInfoTask.ERROR_NOT_STATUS) {
            this.player.lastBadHtml = receivedData;
        }
    }
}
