/*
 * Takes the result of a track-info lookup for one item, closes dialog 3, fills the player's
 * track-info fields and opens dialog 2 to show them.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392138_62d98e3952$17 implements TrackInfoCallback
{
    final Audioplayer_1591392138_62d98e3952 audioplayer;
    final AudioItem item;
    
    Audioplayer_1591392138_62d98e3952$17(final Audioplayer_1591392138_62d98e3952 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audioplayer.removeDialog(3);
        // Clearing the task here and pendingInfoItem below marks this lookup as no longer running.
        this.audioplayer.trackInfoTask = null;
        this.audioplayer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty artist, album and year beside the
        // item's own title and description.
        if (trackInfo != null) {
            this.audioplayer.trackInfoArtist = trackInfo.artist;
            this.audioplayer.trackInfoAlbum = trackInfo.album;
            this.audioplayer.trackInfoYear = trackInfo.year;
        }
        else {
            this.audioplayer.trackInfoArtist = "";
            this.audioplayer.trackInfoAlbum = "";
            this.audioplayer.trackInfoYear = "";
        }
        this.audioplayer.trackInfoShoutcast = "";
        this.audioplayer.trackInfoDescription = this.item.description;
        // Scroll position resets to the top for each item shown.
        this.audioplayer.trackInfoScrollY = 0;
        this.audioplayer.showingTrackInfo = true;
        this.audioplayer.pendingInfoItem = null;
        this.audioplayer.showDialog(2);
    }
}
