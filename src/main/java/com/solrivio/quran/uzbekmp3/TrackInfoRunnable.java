/*
 * Shows dialog 2 for an item using only its title and description, after removing dialog 3.
 */
package com.solrivio.quran.uzbekmp3;

final class TrackInfoRunnable implements Runnable {
    final Audioplayer player;

    final AudioItem item;

    TrackInfoRunnable(Audioplayer player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Unlike TrackInfoDialogCallback, the progress dialog is created before the fields are
        // filled.
        this.player.clearTrackInfo();
        this.player.createProgressDialog();
        this.player.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast text are cleared because this path has no tag or
        // stream data to show.
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.enableInfoMenuItem();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
