package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392094_f6a3e9095e$17 implements TrackInfoCallback {
	final Audioplayer_1591392094_f6a3e9095e activity;
	final AudioItem item;

	Audioplayer_1591392094_f6a3e9095e$17(
			Audioplayer_1591392094_f6a3e9095e activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismisses dialog 3 before showing dialog 2 so both are not open at once.
		this.activity.removeDialog(3);
		activity.trackInfoTask = null;

		this.activity.trackInfoTitle = this.item.title;
		
		// A null info still shows the dialog, with empty artist, album and year.
		if ( info != null ) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		activity.trackInfoScrollY = 0;
		// Set before the dialog is shown, so a rotation shows it again.
		this.activity.showingTrackInfo = true;
		this.activity.pendingInfoItem = null;
		this.activity.showDialog(2);
	}
}
