/*
 * Runnable that closes dialog 3 and opens dialog 2 for one item, filling the player's track-info
 * fields from the item alone.
 */
package com.solrivio.quran.uzbekmp3;

/**
 * Fallback that shows dialog 2 with only the title and description when no details are available.
 */
final class Audioplayer_1591392138_62d98e3952$18 implements Runnable
{
    final Audioplayer_1591392138_62d98e3952 audioplayer;
    final AudioItem item;
    
    Audioplayer_1591392138_62d98e3952$18(final Audioplayer_1591392138_62d98e3952 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        // Leaves the task and pending item cleared, the same state onTrackInfo in the track-info
        // callback leaves, so both paths end with the player in one form.
        this.audioplayer.trackInfoTask = null;
        this.audioplayer.pendingInfoItem = null;
        this.audioplayer.trackInfoTitle = this.item.title;
        this.audioplayer.trackInfoArtist = "";
        this.audioplayer.trackInfoAlbum = "";
        this.audioplayer.trackInfoYear = "";
        this.audioplayer.trackInfoShoutcast = "";
        this.audioplayer.trackInfoDescription = this.item.description;
        // Scroll resets to the top, and showingTrackInfo marks the info as visible.
        this.audioplayer.trackInfoScrollY = 0;
        this.audioplayer.showingTrackInfo = true;
        this.audioplayer.showDialog(2);
    }
}
