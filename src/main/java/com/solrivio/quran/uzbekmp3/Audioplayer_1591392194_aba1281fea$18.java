/*
 * Shows dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast blank. Unlike the loaded-info callback, it calls resetTrackInfo before filling the
 * fields rather than after.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392194_aba1281fea$18 implements Runnable {
    final Audioplayer_1591392194_aba1281fea audioPlayer;
    final AudioItem item;

    Audioplayer_1591392194_aba1281fea$18(final Audioplayer_1591392194_aba1281fea audioPlayer,
            final AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioPlayer.removeDialog(3);
        audioPlayer.hideProgress();
        audioPlayer.resetTrackInfo();
        audioPlayer.trackInfoTitle = item.title;
        audioPlayer.trackInfoArtist = "";
        audioPlayer.trackInfoAlbum = "";
        audioPlayer.trackInfoYear = "";
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = item.description;
        audioPlayer.updateTrackInfoViews();
        audioPlayer.showingTrackInfo = true;
        audioPlayer.showDialog(2);
    }
}
