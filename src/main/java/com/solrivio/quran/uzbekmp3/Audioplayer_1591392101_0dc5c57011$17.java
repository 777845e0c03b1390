/*
 * Callback that receives the looked-up details for one item, copies them into the activity's
 * track-info fields and replaces dialog 3 with dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392101_0dc5c57011$17 implements TrackInfoCallback {
	final Audioplayer_1591392101_0dc5c57011 outer;
	final AudioItem item;
	
	Audioplayer_1591392101_0dc5c57011$17 (Audioplayer_1591392101_0dc5c57011 audioplayer_1591392101_0dc5c, AudioItem audioitem) {
		outer = audioplayer_1591392101_0dc5c;
		item = audioitem;
		
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed and the task cleared before the fields are filled and dialog 2 is
		// shown.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, so the dialog shows only the title
		// and description.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll position is reset so the dialog opens at the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingInfoItem = null;
		outer.showDialog(2);
	}
}
