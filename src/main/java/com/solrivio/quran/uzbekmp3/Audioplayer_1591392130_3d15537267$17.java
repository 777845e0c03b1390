/*
 * Receives track metadata for one item, fills the owner's track info fields and shows dialog 2
 * after removing dialog 3. Clearing the task and pending item lets a later request start.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392130_3d15537267$17 implements TrackInfoCallback
{
	final Audioplayer_1591392130_3d15537267 owner;
    final AudioItem aitem;
    
    Audioplayer_1591392130_3d15537267$17(final Audioplayer_1591392130_3d15537267 owner, final AudioItem aitem) {
        this.owner = owner;
        this.aitem = aitem;
    }
    
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.aitem.title;
        // A null result still shows the dialog, with artist, album and year blank beside the
        // item's own title and description.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.aitem.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingInfoItem = null;
        this.owner.showDialog(2);
    }
}
