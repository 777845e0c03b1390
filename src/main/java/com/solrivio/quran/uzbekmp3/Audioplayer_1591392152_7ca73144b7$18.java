/*
 * Shows track info for one item without fetched details: only the title and description are
 * filled, and the other fields are left blank.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392152_7ca73144b7$18 implements Runnable {
	final Audioplayer_1591392152_7ca73144b7 owner;
	final AudioItem item;

	Audioplayer_1591392152_7ca73144b7$18(Audioplayer_1591392152_7ca73144b7 audioplayer_1591392152_7ca73144b, AudioItem audioitem) {
		owner = audioplayer_1591392152_7ca73144b;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoStrings();
		// Called here before showingTrackInfo is set to true, whereas the TrackInfoCallback sets
		// the flag first.
		owner.resumePlaybackIfShowingTrackInfo();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoInBuffer();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
