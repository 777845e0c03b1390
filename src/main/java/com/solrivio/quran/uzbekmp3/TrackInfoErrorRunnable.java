/*
 * Removes dialog 3 from the player and shows a toast with the unable_to_get_track_info message.
 */
package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1591392075_6f426f5e0a audioPlayer;
  
  TrackInfoErrorRunnable(Audioplayer_1591392075_6f426f5e0a paramAudioplayer_1591392075_6f426f5e0a)
  {
    audioPlayer = paramAudioplayer_1591392075_6f426f5e0a;
  }
  
  @Override
  public final void run()
  {
    audioPlayer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, 1).show();
  }
}
