/*
 * Runnable that shows the track-info dialog with only the item's title and description, matching
 * the callback path when it gets a null result.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392110_1a0a44c003$18 implements Runnable {

    Audioplayer_1591392110_1a0a44c003$18(Audioplayer_1591392110_1a0a44c003 activity, com.solrivio.quran.uzbekmp3.AudioItem item) {
        super();
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.cancelTimeout();
        // Dialog and timeout are cleared before the fields are filled, so prepareTrackInfo sees
        // only the values set below.
        this$0.dismissServiceRunningDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.prepareTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1591392110_1a0a44c003 this$0;
    final com.solrivio.quran.uzbekmp3.AudioItem val$item;
}
