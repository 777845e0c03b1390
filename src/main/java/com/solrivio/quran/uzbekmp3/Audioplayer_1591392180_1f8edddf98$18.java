/*
 * Opens the same info dialog as the track-info callback but without any looked-up data. It removes
 * dialog 3, clears trackInfoTask and pendingInfoItem and keeps only the item's title and
 * description. It blanks the artist, album, year and shoutcast text, resets the scroll to 0 and
 * shows dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392180_1f8edddf98$18
implements Runnable {
    final Audioplayer_1591392180_1f8edddf98 player;
    final com.solrivio.quran.uzbekmp3.AudioItem item;

    Audioplayer_1591392180_1f8edddf98$18(Audioplayer_1591392180_1f8edddf98 audioplayer_1591392180_1f8edddf98,
                                         com.solrivio.quran.uzbekmp3.AudioItem audioItem) {
        this.player = audioplayer_1591392180_1f8edddf98;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.trackInfoTask = null;
        this.player.pendingInfoItem = null;
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
