package com.solrivio.quran.uzbekmp3;

/**
 * Listener that receives the result of loading the track info for an item.
 */
final class TrackInfoLoadListener implements TrackInfoLoader.LoadListener {

    /**
     * The activity that shows the track info.
     */
    final Audioplayer_1591392066_dbdf2194ae owner;

    /**
     * Reference to the current selected item.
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
    TrackInfoLoadListener(final Audioplayer_1591392066_dbdf2194ae o, final AudioItem i) {
        // The listener keeps a strong reference to the activity until the load finishes.
        this.owner = o;
        this.item = i;
    }

    /**
     * Receives a LoadResult object and passes it to showTrackInfo().
     * 
     * @param loadResult
     *            The loaded result.
     */
    @Override
    public final void onLoaded(final LoadResult loadResult) {
        // This is called on whatever thread the TrackInfoLoader delivers on; it is not switched to
        // the UI thread here.
        this.owner.showTrackInfo(this.item, loadResult);
    }

    /**
     * Receives an error message and error code.
     * 
     * @param errorHtml
     *            The error text that was loaded.
     * @param errorCode
     *            The error code.
     */
    @Override
    public final void onError(final String errorHtml, final int errorCode) {

        // Only error codes -3 and -1 keep the error text.
        if ((errorCode == -3)
                || (errorCode == -1)) {
            // The text is stored for other error codes too only if this check is widened; every
            // other code drops it without telling the user.
            this.owner.lastBadHtml = errorHtml;
        }
    }
}
