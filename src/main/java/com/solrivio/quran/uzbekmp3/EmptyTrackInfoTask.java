package com.solrivio.quran.uzbekmp3;

/**
 * Task that shows the track info dialog with only the item's own title and
 * description. Run on the UI thread.
 */
final class EmptyTrackInfoTask implements Runnable {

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
    EmptyTrackInfoTask(final Audioplayer_1591392066_dbdf2194ae o, final AudioItem i) {
        // The task captures the item when it is created; it is meant to be posted to the UI thread
        // later.
        this.owner = o;
        this.item = i;
    }

    /**
     * Fills the track info with the item's data and shows the dialog.
     */
    @Override
    public final void run() {
        // Dialog 3 is the loading dialog, dialog 2 shows the track info.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Unlike TrackInfoReceiver, this prepares the dialog before the fields are filled, and
        // refreshTrackInfoViews then shows them.
        this.owner.prepareTrackInfo();
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // Dialog 2 is shown only after showingTrackInfo is set, so anything the dialog triggers
        // sees that it is showing.
        this.owner.showDialog(2);
    }
}
