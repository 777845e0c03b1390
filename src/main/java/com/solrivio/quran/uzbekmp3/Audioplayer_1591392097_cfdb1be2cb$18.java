/*
 * Shows the track-info dialog for an item with only its title and description, leaving the artist,
 * album, year and shoutcast text empty; it first removes dialog 3 and clears the pending task and
 * item.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392097_cfdb1be2cb$18 implements Runnable {

	final Audioplayer_1591392097_cfdb1be2cb outer;
	final AudioItem item;

	Audioplayer_1591392097_cfdb1be2cb$18( Audioplayer_1591392097_cfdb1be2cb audioplayer, AudioItem av ) {
		this.outer = audioplayer;
		this.item = av;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
