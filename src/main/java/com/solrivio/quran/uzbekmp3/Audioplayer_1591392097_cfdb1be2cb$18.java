package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392097_cfdb1be2cb$18 implements Runnable {

	final Audioplayer_1591392097_cfdb1be2cb this$0;
	final AudioItem val$audioItem;

	Audioplayer_1591392097_cfdb1be2cb$18( Audioplayer_1591392097_cfdb1be2cb audioplayer, AudioItem av ) {
		this.this$0 = audioplayer;
		this.val$audioItem = av;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingInfoItem = null;
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
