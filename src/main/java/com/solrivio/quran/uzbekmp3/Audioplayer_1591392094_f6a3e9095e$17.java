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
		Audioplayer_1591392094_f6a3e9095e.resetTrackState(activity);

		this.activity.trackTitle = this.item.title;
		
		// A null info still starts playback, with empty artist, album and year.
		if ( info != null ) {
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackYear = info.year;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}
		
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		Audioplayer_1591392094_f6a3e9095e.updateTitleViews(activity);
		// Set before prepareMedia so the activity knows preparation is under way.
		this.activity.isPreparing = true;
		Audioplayer_1591392094_f6a3e9095e.prepareMedia(this.activity);
		this.activity.showDialog(2);
	}
}
