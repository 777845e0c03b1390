/*
 * Handles a finished track info lookup for one item by closing dialog 3 and clearing trackInfoTask
 * and pendingInfoItem. It then fills the outer player's track info fields and opens dialog 2. The
 * title and description come from the item, and artist, album and year come from the lookup.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392118_1a64f6fc46$17 implements TrackInfoCallback {
    final Audioplayer_1591392118_1a64f6fc46 outer;
    final AudioItem item;
 
    Audioplayer_1591392118_1a64f6fc46$17(Audioplayer_1591392118_1a64f6fc46 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingInfoItem = null;
        this.outer.showDialog(2);
    }
}
