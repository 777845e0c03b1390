/*
 * Runnable that shows the track-info dialog for one item using only its title and description,
 * with artist, album, year and shoutcast left empty. It removes dialog 3 first, prepares the track
 * info before filling the fields, and sets showingTrackInfo before showDialog(2).
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392002_cdeef328b9$18 implements Runnable {

   final Audioplayer_1591392002_cdeef328b9 audioplayer;
   final AudioItem item;

   Audioplayer_1591392002_cdeef328b9$18(Audioplayer_1591392002_cdeef328b9 audioplayer, AudioItem item) {
      this.audioplayer = audioplayer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audioplayer.removeDialog(3);
      this.audioplayer.clearTrackInfo();
      this.audioplayer.prepareTrackInfo();
      this.audioplayer.trackInfoTitle = this.item.title;
      this.audioplayer.trackInfoArtist = "";
      this.audioplayer.trackInfoAlbum = "";
      this.audioplayer.trackInfoYear = "";
      this.audioplayer.trackInfoShoutcast = "";
      this.audioplayer.trackInfoDescription = this.item.description;
      this.audioplayer.updateTrackInfoViews();
      this.audioplayer.showingTrackInfo = true;
      this.audioplayer.showDialog(2);
   }
}
