package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392118_1a64f6fc46$18 implements Runnable {
    final /* synthetic */ Audioplayer_1591392118_1a64f6fc46 this$0;
    final /* synthetic */ AudioItem val$item;
 
    Audioplayer_1591392118_1a64f6fc46$18(Audioplayer_1591392118_1a64f6fc46 this$02, AudioItem audioItem) {
        this.this$0 = this$02;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: the dialog shows the item's own title and
        // description with other fields blank.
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
