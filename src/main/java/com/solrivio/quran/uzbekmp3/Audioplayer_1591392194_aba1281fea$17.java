/*
 * Once track info for an item arrives, it closes dialog 3 and the progress indicator, fills the
 * player's track-info fields from the item and the result, refreshes the views, and shows dialog
 * 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392194_aba1281fea$17 implements TrackInfoCallback {
    final Audioplayer_1591392194_aba1281fea audioPlayer;
    final AudioItem item;

    Audioplayer_1591392194_aba1281fea$17(final Audioplayer_1591392194_aba1281fea audioPlayer,
            final AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo result) {
        audioPlayer.removeDialog(3);
        audioPlayer.hideProgress();
        audioPlayer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than leaving earlier values in place.
        if (result != null) {
        	audioPlayer.trackInfoArtist = result.artist;
        	audioPlayer.trackInfoAlbum = result.album;
        	audioPlayer.trackInfoYear = result.year;
        } else {
        	audioPlayer.trackInfoArtist = "";
        	audioPlayer.trackInfoAlbum = "";
        	audioPlayer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = item.description;
        audioPlayer.updateTrackInfoViews();
        audioPlayer.showingTrackInfo = true;
        audioPlayer.resetTrackInfo();
        audioPlayer.showDialog(2);
    }
}
