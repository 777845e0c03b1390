package com.solrivio.quran.uzbekmp3;

/**
 * Fallback path that shows the track info dialog with only the item's title and description.
 */
final class Audioplayer_1591392130_3d15537267$18 implements Runnable
{
    final Audioplayer_1591392130_3d15537267 owner;
    final AudioItem aitem;
    
    Audioplayer_1591392130_3d15537267$18(final Audioplayer_1591392130_3d15537267 owner, final AudioItem aitem) {
        this.owner = owner;
        this.aitem = aitem;
    }
    
    @Override
    public void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // The pending item is cleared here before the fields are reset, whereas the callback path
        // clears it only after setting them.
        this.owner.pendingInfoItem = null;
        this.owner.trackInfoTitle = this.aitem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.aitem.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
