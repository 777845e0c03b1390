package com.solrivio.quran.uzbekmp3;

/**
 * Fills the track info fields from the fetched tags and shows dialog 2 after closing dialog 3.
 */
final class AudioItemTrackInfoCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1591392087_f96e4bd0bb.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // With no track info the tag fields are set to empty strings so stale values from an
        // earlier track are not shown.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1591392087_f96e4bd0bb.access$5100(this$0);
        this$0.infoDialogRequested = true;
        Audioplayer_1591392087_f96e4bd0bb.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1591392087_f96e4bd0bb this$0;
    final AudioItem val$item;

    AudioItemTrackInfoCallback(Audioplayer_1591392087_f96e4bd0bb player, AudioItem audioitem)
    {
        this$0 = player;
        val$item = audioitem;
    }
}
