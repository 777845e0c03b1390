/*
 * Receives track info for one item, closes dialog 3 and its timeout, fills the activity's
 * track-info fields from the result, then shows dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392110_1a0a44c003$17 implements TrackInfoCallback {

    Audioplayer_1591392110_1a0a44c003$17(Audioplayer_1591392110_1a0a44c003 activity, com.solrivio.quran.uzbekmp3.AudioItem item) {
        super();
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(com.solrivio.quran.uzbekmp3.TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.cancelTimeout();
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the dialog, with only title and description filled in and the
        // rest empty.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, because this path gets no stream info.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // prepareTrackInfo runs after every field is set and before the flag is set and the dialog
        // is shown.
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.dismissServiceRunningDialog();
        this$0.showDialog(2);
    }

    final Audioplayer_1591392110_1a0a44c003 this$0;
    final com.solrivio.quran.uzbekmp3.AudioItem val$item;
}
