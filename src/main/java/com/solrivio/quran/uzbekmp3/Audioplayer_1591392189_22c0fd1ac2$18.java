/*
 * Opens dialog 2 with only the item's title and description, leaving artist, album, year and
 * shoutcast fields empty, after closing dialog 3.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392189_22c0fd1ac2$18 implements Runnable {

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1591392189_22c0fd1ac2.access$5300(outer);
		// Unlike the TrackInfoCallback path, access$5500 runs here before the fields are filled,
		// and access$5100 after.
		Audioplayer_1591392189_22c0fd1ac2.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audioplayer_1591392189_22c0fd1ac2.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audioplayer_1591392189_22c0fd1ac2 outer;
	final AudioItem item;

	Audioplayer_1591392189_22c0fd1ac2$18(Audioplayer_1591392189_22c0fd1ac2 audioplayer_1591392189_22c0fd1ac2, AudioItem audioitem) {
		outer = audioplayer_1591392189_22c0fd1ac2;
		item = audioitem;
	}
}
