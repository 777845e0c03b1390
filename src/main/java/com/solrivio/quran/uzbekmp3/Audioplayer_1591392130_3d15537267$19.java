/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, without
 * opening the info dialog.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392130_3d15537267$19 implements Runnable
{
    final Audioplayer_1591392130_3d15537267 owner;
    
    Audioplayer_1591392130_3d15537267$19(final Audioplayer_1591392130_3d15537267 owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
