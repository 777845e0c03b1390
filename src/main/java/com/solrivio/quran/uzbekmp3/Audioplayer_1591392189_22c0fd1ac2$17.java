/*
 * Fills the outer object's track info fields from the AudioItem and the returned TrackInfo once
 * track info arrives. It closes dialog 3, calls the outer access methods and then opens dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392189_22c0fd1ac2$17 implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audioplayer_1591392189_22c0fd1ac2.access$5300(outer);
		outer.trackInfoTitle = this.item.title;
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
		outer.trackInfoDescription = this.item.description;
		Audioplayer_1591392189_22c0fd1ac2.access$5100(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1591392189_22c0fd1ac2.access$5500(outer);
		outer.showDialog(2);
	}

	final Audioplayer_1591392189_22c0fd1ac2 outer;
	final AudioItem item;

	Audioplayer_1591392189_22c0fd1ac2$17(Audioplayer_1591392189_22c0fd1ac2 audioplayer_1591392189_22c0fd1ac2, AudioItem audioitem) {
		outer = audioplayer_1591392189_22c0fd1ac2;
		item = audioitem;
	}
}
