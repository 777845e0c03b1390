/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved, using the
 * outer player as the toast's context.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392087_f96e4bd0bb$19
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1591392087_f96e4bd0bb outer;

    Audioplayer_1591392087_f96e4bd0bb$19(Audioplayer_1591392087_f96e4bd0bb player)
    {
        outer = player;
    }
}
