/*
 * Passes the result of a Shoutcast info download to the player. Success shows the info for the
 * stored item, and an error with code -3 or -1 keeps the message in the player's lastBadHtml
 * field; other error codes are dropped.
 */
package com.solrivio.quran.uzbekmp3;

final class ShowTrackInfoCallback implements ShoutcastInfoDownloader.DownloadCallback {
    final Audioplayer player;

    final AudioItem item;

    ShowTrackInfoCallback(Audioplayer player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        this.player.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.player.lastBadHtml = message;
        }
    }
}
