package com.solrivio.quran.uzbekmp3;

/**
 * Opens the track-info dialog with only the title and description of the item, other fields empty.
 */
final class Audioplayer_1591392072_e812ada1f4$18
implements Runnable {
    final /* synthetic */ Audioplayer_1591392072_e812ada1f4 this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1591392072_e812ada1f4$18(Audioplayer_1591392072_e812ada1f4 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
