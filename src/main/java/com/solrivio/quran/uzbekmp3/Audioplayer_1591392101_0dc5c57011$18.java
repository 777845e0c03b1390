/*
 * Runnable that shows dialog 2 for an item using only its title and description, with artist,
 * album, year and shoutcast fields cleared.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392101_0dc5c57011$18 implements Runnable {
	final Audioplayer_1591392101_0dc5c57011 outer;
	final AudioItem item;
	
	Audioplayer_1591392101_0dc5c57011$18 (Audioplayer_1591392101_0dc5c57011 audioplayer_1591392101_0dc5c, AudioItem audioitem) {
		super();
		outer = audioplayer_1591392101_0dc5c;
		item = audioitem;
		
	}

	@Override
	public final void run() {
	    // Follows the same order as the info callback: dialog 3 is removed and the pending state
	    // cleared before dialog 2 is shown.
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
