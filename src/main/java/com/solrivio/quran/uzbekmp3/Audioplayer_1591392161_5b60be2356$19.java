/*
 * Runnable for a failed track-info lookup: it dismisses wait dialog 3 and shows a long toast,
 * using the player as the context.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392161_5b60be2356$19 implements Runnable {

    final Audioplayer_1591392161_5b60be2356 player;

    Audioplayer_1591392161_5b60be2356$19(final Audioplayer_1591392161_5b60be2356 player) {
    	this.player = player;
    }

    @Override
    public final void run() {	
		// Dialog 3 is the wait dialog
		player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
