/*
 * Runs when a track-info lookup finishes: it removes dialog 3, clears the pending task and item,
 * fills the player's track-info fields from the result and the item, and then shows dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392097_cfdb1be2cb$17 implements TrackInfoCallback {

	final Audioplayer_1591392097_cfdb1be2cb outer;
	final AudioItem item;

	Audioplayer_1591392097_cfdb1be2cb$17( Audioplayer_1591392097_cfdb1be2cb audioplayer, AudioItem av ) {
		this.outer = audioplayer;
		this.item = av;
	}

	@Override public final void onTrackInfo (TrackInfo result) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if( result != null ) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingInfoItem = null;
		outer.showDialog(2);
	}
}
