/*
 * Copies a track-info result and the item's title and description into the player's fields,
 * enables the info menu item and shows dialog 2 after removing dialog 3.
 */
package com.solrivio.quran.uzbekmp3;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audioplayer player;

    final AudioItem item;

    TrackInfoDialogCallback(Audioplayer player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty, so only the title and description
        // come from the item.
        if (info != null) {
            this.player.trackInfoArtist = info.artist;
            this.player.trackInfoAlbum = info.album;
            this.player.trackInfoYear = info.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whether or not info is null.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.enableInfoMenuItem();
        this.player.showingTrackInfo = true;
        this.player.createProgressDialog();
        this.player.showDialog(2);
    }
}
