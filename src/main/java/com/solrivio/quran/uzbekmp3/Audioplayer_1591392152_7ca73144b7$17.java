/*
 * Fills the owner's track info fields for one item and shows them. The title and description come
 * from the item, and the artist, album and year come from the received info, or are blank when
 * that info is null; the Shoutcast field is always cleared.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392152_7ca73144b7$17 implements TrackInfoCallback {
	final Audioplayer_1591392152_7ca73144b7 owner;
	final AudioItem item;

	Audioplayer_1591392152_7ca73144b7$17(Audioplayer_1591392152_7ca73144b7 audioplayer_1591392152_7ca73144b, AudioItem audioitem) {
		owner = audioplayer_1591392152_7ca73144b;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoStrings();
		owner.infoTitle = item.title;
		if (trackinfo != null) {
			owner.infoArtist = trackinfo.artist;
			owner.infoAlbum = trackinfo.album;
			owner.infoYear = trackinfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		// Called only after every info field is set, so the buffer gets the complete values.
		owner.updateTrackInfoInBuffer();
		owner.showingTrackInfo = true;
		// The showingTrackInfo flag is set just before this call, so the resume check sees it as
		// true.
		owner.resumePlaybackIfShowingTrackInfo();
		owner.showDialog(2);
	}
}
