package com.solrivio.quran.uzbekmp3;

final class AudioplayerActivity$16 implements StreamInfoTask.DownloadCallback {
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem val$item;
 
    AudioplayerActivity$16(AudioplayerActivity this$02, AudioItem audioItem) {
        this.this$0 = this$02;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackInfo) {
        AudioplayerActivity.access$3300(this.this$0, this.val$item, trackInfo);
    }

    @Override
    public final void onError(String lastHtml, int resCode) {
		// Only these two result codes keep the HTML for later use; other errors are ignored.
		if (resCode == -3 || resCode == -1) {
			this.this$0.lastBadHtml = lastHtml;
		}
    }
}
