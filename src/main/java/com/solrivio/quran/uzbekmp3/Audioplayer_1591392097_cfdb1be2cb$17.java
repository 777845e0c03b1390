package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392097_cfdb1be2cb$17 implements TrackInfoCallback {

	final Audioplayer_1591392097_cfdb1be2cb this$0;
	final AudioItem val$audioItem;

	Audioplayer_1591392097_cfdb1be2cb$17( Audioplayer_1591392097_cfdb1be2cb audioplayer, AudioItem av ) {
		this.this$0 = audioplayer;
		this.val$audioItem = av;
	}

	/**
	 * A null result still shows the dialog, with blank artist, album and year fields.
	 */
	@Override public final void onTrackInfo (TrackInfo result) {
		// The dialog with id 3 is removed before dialog 2 is shown, so both never appear at once.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$audioItem.title;
		if( result != null ) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingInfoItem = null;
		this$0.showDialog(2);
	}
}
