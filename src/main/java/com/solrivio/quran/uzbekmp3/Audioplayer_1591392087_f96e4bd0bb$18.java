package com.solrivio.quran.uzbekmp3;

/**
 * Shows the info dialog with only title and description, the tag fields cleared to empty strings.
 */
final class Audioplayer_1591392087_f96e4bd0bb$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1591392087_f96e4bd0bb this$0;
    final AudioItem val$item;

    Audioplayer_1591392087_f96e4bd0bb$18(Audioplayer_1591392087_f96e4bd0bb player, AudioItem audioitem)
    {
        this$0 = player;
        val$item = audioitem;
    }
}
