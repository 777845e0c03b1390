package com.solrivio.quran.uzbekmp3;

/**
 * Fills the track-info fields of the activity for one item and then shows dialog 2.
 */
final class Audioplayer_1591392072_e812ada1f4$17
implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1591392072_e812ada1f4 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1591392072_e812ada1f4$17(Audioplayer_1591392072_e812ada1f4 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first so it never shows together with dialog 2.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingInfoItem = null;
        this.this$0.showDialog(2);
    }
}
