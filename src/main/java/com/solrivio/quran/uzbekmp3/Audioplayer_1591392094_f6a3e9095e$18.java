/*
 * Opens the track info dialog for one audio item without looked-up details: title and description
 * come from the item, while artist, album, year and shoutcast text are blanked.
 */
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
	// Unlike $17, the pending item is cleared before the title fields are filled.
	activity.trackInfoTask = null;
	this.activity.pendingInfoItem = null;

	this.activity.trackInfoTitle = this.item.title;
	this.activity.trackInfoArtist = "";
	this.activity.trackInfoAlbum = "";
	this.activity.trackInfoYear = "";
	this.activity.trackInfoShoutcast = "";
	this.activity.trackInfoDescription = this.item.description;
	// Resetting scroll to zero makes the dialog open at its top.
	activity.trackInfoScrollY = 0;
	this.activity.showingTrackInfo = true;
	this.activity.showDialog(2);
}
}
