package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392118_1a64f6fc46$16 implements StreamInfoTask.DownloadCallback {
    final /* synthetic */ Audioplayer_1591392118_1a64f6fc46 this$0;
    final /* synthetic */ AudioItem val$item;
 
    Audioplayer_1591392118_1a64f6fc46$16(Audioplayer_1591392118_1a64f6fc46 this$02, AudioItem audioItem) {
        this.this$0 = this$02;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String lastHtml, int resCode) {
		// Only these two result codes keep the HTML for later use; other errors are ignored.
		if (resCode == StreamInfoTask.ERROR_HTTP || resCode == StreamInfoTask.ERROR_NOT_STATUS) {
			this.this$0.lastBadHtml = lastHtml;
		}
    }
}
