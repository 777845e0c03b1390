package com.solrivio.quran.uzbekmp3;

/**
 * Fills the track info fields from the lookup result, then swaps dialog 3 for dialog 2.
 */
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
        Audioplayer_1591392138_62d98e3952.access$5300(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        // With no result, artist, album and year are set to empty strings so no values from an
        // earlier track remain.
        if (trackInfo != null) {
            this.audioplayer.infoArtist = trackInfo.artist;
            this.audioplayer.infoAlbum = trackInfo.album;
            this.audioplayer.infoYear = trackInfo.year;
        }
        else {
            this.audioplayer.infoArtist = "";
            this.audioplayer.infoAlbum = "";
            this.audioplayer.infoYear = "";
        }
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.item.path;
        Audioplayer_1591392138_62d98e3952.access$5100(this.audioplayer);
        // Set before dialog 2 is shown so the dialog sees the fields as filled in.
        this.audioplayer.infoReady = true;
        Audioplayer_1591392138_62d98e3952.access$5500(this.audioplayer);
        this.audioplayer.showDialog(2);
    }
}
