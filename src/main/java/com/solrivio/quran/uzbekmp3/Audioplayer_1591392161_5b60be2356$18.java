/*
 * Runnable that shows the track-info dialog for one item without looked-up details: artist, album,
 * year and Shoutcast stay empty, while title and description come from the item.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392161_5b60be2356$18 implements Runnable {

    final Audioplayer_1591392161_5b60be2356 player;
    final AudioItem item; 

    Audioplayer_1591392161_5b60be2356$18(final Audioplayer_1591392161_5b60be2356 player, final AudioItem item) {
    	this.player = player;
    	this.item = item;
    }

    @Override
    public final void run() {	
		// Dialog 3 is the wait dialog, dialog 2 shows the track info
		player.removeDialog(3);
		player.clearTrackInfoFlags();
        // Unlike the TrackInfo callback, availability is marked before the fields are filled
        // rather than after updateTrackInfo.
        player.markTrackInfoAvailable();
    	player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
    	player.infoShoutcast = "";
    	player.infoDescription = item.description;
        player.updateTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
