/*
 * Receives download results for one audio item on the player's behalf: parsed Shoutcast info is
 * handed to the player for that item, and the HTML page is kept only for two result codes.
 */
package com.solrivio.quran.uzbekmp3;

import com.solrivio.quran.uzbekmp3.StreamInfoTask.DownloadCallback;

final class Audioplayer_1591392161_5b60be2356$16 implements DownloadCallback {

    final Audioplayer_1591392161_5b60be2356 player;
    final AudioItem item;

    Audioplayer_1591392161_5b60be2356$16(Audioplayer_1591392161_5b60be2356 audioplayer, AudioItem audio_item) {
        player = audioplayer;
        item = audio_item;
    }

        @Override
        public final void onInfoLoaded(ShoutcastInfo result) {
            player.processShoutcastInfo(item, result);
        }

         @Override
         public final void onHtmlLoaded(String html, int rc) {
        	 // Any other code leaves lastBadHtml as it was.
        	 if (rc == -3 ||
        		 rc == -1) {
             	player.lastBadHtml = html;
         	 }
         }
}
