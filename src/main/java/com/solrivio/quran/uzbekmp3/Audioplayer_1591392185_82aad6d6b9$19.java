/*
 * Failure path for a track info request: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392185_82aad6d6b9$19 implements Runnable
{

    final Audioplayer_1591392185_82aad6d6b9 owner;

    Audioplayer_1591392185_82aad6d6b9$19(Audioplayer_1591392185_82aad6d6b9 audioplayer)
    {
        owner = audioplayer;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
