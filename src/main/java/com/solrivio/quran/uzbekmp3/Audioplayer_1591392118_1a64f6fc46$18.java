/*
 * Opens dialog 2 for one item using only its title and description, after closing dialog 3 and
 * clearing trackInfoTask and pendingInfoItem. Artist, album, year and shoutcast are set to empty
 * strings, so no values from an earlier lookup carry over.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392118_1a64f6fc46$18 implements Runnable {
    final Audioplayer_1591392118_1a64f6fc46 outer;
    final AudioItem item;
 
    Audioplayer_1591392118_1a64f6fc46$18(Audioplayer_1591392118_1a64f6fc46 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.pendingInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
