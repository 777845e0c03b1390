package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

/**
 * Task that closes the loading dialog and tells the user that the track info
 * could not be loaded. Run on the UI thread.
 */
final class TrackInfoErrorToast implements Runnable {

    /**
     * The activity in which the message will be displayed.
     */
    final Audioplayer_1591392066_dbdf2194ae owner;

    /**
     * Initializes this object by assigning its owner.
     * 
     * @param o
     *            The owner of this object.
     */
    TrackInfoErrorToast(final Audioplayer_1591392066_dbdf2194ae o) {
        // This only keeps the activity; the message text comes from a string resource.
        this.owner = o;
    }

    /**
     * Closes the loading dialog and shows the error message.
     */
    @Override
    public final void run() {
        // Dialog 3 is the loading dialog.
        this.owner.removeDialog(3);
        // Toast needs a Looper thread, which is why this task is run on the UI thread.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
