/*
 * Receives looked-up track info for one audio item and fills the activity's track info fields from
 * it and from the item, then shows dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392072_e812ada1f4$17
implements TrackInfoCallback {
    final Audioplayer_1591392072_e812ada1f4 outer;
    final AudioItem item;

    Audioplayer_1591392072_e812ada1f4$17(Audioplayer_1591392072_e812ada1f4 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than keeping values from an earlier item.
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
        // Scroll resets to the top for each new item.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingInfoItem = null;
        this.outer.showDialog(2);
    }
}
