/*
 * Callback that fills the activity's track fields when a track-info result arrives. Title and
 * description come from the bound AudioItem, and artist, album and year come from the result. It
 * then marks the info shown and replaces dialog 3 with dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    TrackInfoLoadedCallback(AudioplayerActivity trackinfoloadertask, AudioItem audioitem) {
        player = trackinfoloadertask;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        AudioplayerActivity.access$5300(player);
        player.trackTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // instead.
        if (trackinfo != null) {
            player.trackArtist = trackinfo.artist;
            player.trackAlbum = trackinfo.album;
            player.trackYear = trackinfo.year;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackYear = "";
        }
        player.trackShoutcast = "";
        player.trackDescription = item.description;
        AudioplayerActivity.access$5100(player);
        player.trackInfoShown = true;
        AudioplayerActivity.access$5500(player);
        player.showDialog(2);
    }
}
