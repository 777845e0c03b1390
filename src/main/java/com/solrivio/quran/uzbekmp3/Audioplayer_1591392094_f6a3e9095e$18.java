package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392094_f6a3e9095e$18 implements Runnable {
	final Audioplayer_1591392094_f6a3e9095e activity;
	final AudioItem item;

	Audioplayer_1591392094_f6a3e9095e$18(Audioplayer_1591392094_f6a3e9095e activity,
			AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void run() {
	this.activity.removeDialog(3);
	// Unlike $17, media is prepared before the title fields are filled.
	Audioplayer_1591392094_f6a3e9095e.resetTrackState(activity);
	Audioplayer_1591392094_f6a3e9095e.prepareMedia(this.activity);

	this.activity.trackTitle = this.item.title;
	this.activity.trackArtist = "";
	this.activity.trackAlbum = "";
	this.activity.trackYear = "";
	this.activity.trackComment = "";
	this.activity.trackDescription = this.item.description;
	Audioplayer_1591392094_f6a3e9095e.updateTitleViews(activity);
	this.activity.isPreparing = true;
	this.activity.showDialog(2);
}
}
