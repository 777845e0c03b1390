/*
 * Shows track info dialog 2 for one item without looked-up details: title and description come
 * from the item, and the other info fields are emptied.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392072_e812ada1f4$18
implements Runnable {
    final Audioplayer_1591392072_e812ada1f4 outer;
    final AudioItem item;

    Audioplayer_1591392072_e812ada1f4$18(Audioplayer_1591392072_e812ada1f4 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        // Task and pending item are cleared just as in the track info callback, so both paths
        // leave the same state.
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
