package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class Audioplayer_1591392118_1a64f6fc46$19 implements Runnable {
    final /* synthetic */ Audioplayer_1591392118_1a64f6fc46 this$0;
 
    Audioplayer_1591392118_1a64f6fc46$19(Audioplayer_1591392118_1a64f6fc46 this$02) {
        this.this$0 = this$02;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
