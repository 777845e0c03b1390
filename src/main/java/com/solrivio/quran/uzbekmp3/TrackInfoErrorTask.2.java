/*
 * Runnable that removes dialog 3 from the player and shows a long toast saying track info could
 * not be fetched.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

  private final Audioplayer_1591392148_acadbc7cf3 player;

  TrackInfoErrorTask(Audioplayer_1591392148_acadbc7cf3 player) {
    this.player = player;
  }

  @Override
  public final void run() {
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
