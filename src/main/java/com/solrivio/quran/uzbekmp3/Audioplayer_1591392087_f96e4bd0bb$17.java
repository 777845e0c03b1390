package com.solrivio.quran.uzbekmp3;

/**
 * Fills the track info fields from the fetched tags and shows dialog 2 after closing dialog 3.
 */
final class Audioplayer_1591392087_f96e4bd0bb$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // With no track info the tag fields are set to empty strings so stale values from an
        // earlier track are not shown.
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
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingInfoItem = null;
        this$0.showDialog(2);
    }

    final Audioplayer_1591392087_f96e4bd0bb this$0;
    final AudioItem val$item;

    Audioplayer_1591392087_f96e4bd0bb$17(Audioplayer_1591392087_f96e4bd0bb player, AudioItem audioitem)
    {
        this$0 = player;
        val$item = audioitem;
    }
}
