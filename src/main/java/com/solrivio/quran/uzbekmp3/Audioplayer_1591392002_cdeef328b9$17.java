/*
 * Track info callback for one item: it removes dialog 3, clears the player's track-info fields and
 * fills them from the item's title and description and from the received info, then shows dialog
 * 2. A null info leaves artist, album and year empty, and the shoutcast field is always empty.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392002_cdeef328b9$17 implements TrackInfoCallback {

   final Audioplayer_1591392002_cdeef328b9 audioplayer;
   final AudioItem item;

   Audioplayer_1591392002_cdeef328b9$17(Audioplayer_1591392002_cdeef328b9 audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audioplayer.removeDialog(3);
      this.audioplayer.clearTrackInfo();
      this.audioplayer.trackInfoTitle = this.item.title;
      if(info != null) {
         this.audioplayer.trackInfoArtist = info.artist;
         this.audioplayer.trackInfoAlbum = info.album;
         this.audioplayer.trackInfoYear = info.year;
      } else {
         this.audioplayer.trackInfoArtist = "";
         this.audioplayer.trackInfoAlbum = "";
         this.audioplayer.trackInfoYear = "";
      }

      this.audioplayer.trackInfoShoutcast = "";
      this.audioplayer.trackInfoDescription = this.item.description;
      this.audioplayer.updateTrackInfoViews();
      this.audioplayer.showingTrackInfo = true;
      // Runs after the views are updated and showingTrackInfo is set, just before the dialog
      // opens.
      this.audioplayer.prepareTrackInfo();
      this.audioplayer.showDialog(2);
   }
}
