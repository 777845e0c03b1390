package com.solrivio.quran.uzbekmp3;

/**
 * Receiver that displays the track info for an item in the list using the
 * TrackInfo object.
 */
final class TrackInfoReceiver implements TrackInfoCallback {

    /**
     * The activity in which the dialog will be displayed.
     */
    final Audioplayer_1591392066_dbdf2194ae owner;

    /**
     * Reference to the audio item for which the track info is intended.
     */
    final AudioItem item;

    /**
     * Initializes this object by assigning its owner.
     * 
     * @param o
     *            The owner of this object.
     * @param i
     *            The AudioItem.
     */
    TrackInfoReceiver(final Audioplayer_1591392066_dbdf2194ae o, final AudioItem i) {
        // The receiver holds the activity and the item it was made for, so the result is shown for
        // that item even if the selection changes later.
        this.owner = o;
        this.item = i;
    }

    /**
     * Receives a TrackInfo object and displays it; a null object leaves the
     * fields empty.
     * 
     * @param trackInfo
     *            The received track info.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is the loading dialog, dialog 2 shows the track info.
        this.owner.removeDialog(3);
        // The fields are cleared before they are filled, so values from an earlier item never leak
        // into this one.
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            // Empty strings are used instead of null so the views can show them without a null
            // check.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        // The views are refreshed before showDialog(2), so the dialog opens with the new values.
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfo();
        this.owner.showDialog(2);
    }
}
