/*
 * Shoutcast info callback for one item: received info is passed to the player's showTrackInfo for
 * that item. On error codes -3 or -1 the raw response is stored in the player's lastBadHtml field,
 * and other error codes are ignored.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392002_cdeef328b9$16 implements ShoutcastInfoFetcher.DownloadCallback {

   final Audioplayer_1591392002_cdeef328b9 audioplayer;
   final AudioItem item;

   Audioplayer_1591392002_cdeef328b9$16(Audioplayer_1591392002_cdeef328b9 audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void onInfoReceived(ShoutcastInfo info) {
      this.audioplayer.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String response, int code) {
      if(code == -3 || code == -1) {
         this.audioplayer.lastBadHtml = response;
      }

   }
}
