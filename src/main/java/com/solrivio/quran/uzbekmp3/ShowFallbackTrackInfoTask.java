/*
 * Runnable that removes dialog 3 and fills the activity's track fields from the bound AudioItem
 * alone, with artist, album, year and stream text blanked, then marks the info shown and shows
 * dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class ShowFallbackTrackInfoTask implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    ShowFallbackTrackInfoTask(AudioplayerActivity trackinfoloadertask, AudioItem audioitem) {
        player = trackinfoloadertask;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        AudioplayerActivity.access$5300(player);
        AudioplayerActivity.access$5500(player);
        // Title and description are the only values not left empty.
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackShoutcast = "";
        player.trackDescription = item.description;
        AudioplayerActivity.access$5100(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
