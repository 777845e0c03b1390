package com.solrivio.quran.uzbekmp3;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1591392185_82aad6d6b9$17 implements TrackInfoCallback
{

    final Audioplayer_1591392185_82aad6d6b9 owner;
    final AudioItem item;

    Audioplayer_1591392185_82aad6d6b9$17(Audioplayer_1591392185_82aad6d6b9 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1591392185_82aad6d6b9.access$5300(owner);
        owner.infoTitle = item.title;
        // With no lookup result, the artist, album and genre fields are cleared to empty strings,
        // and only the title and URI come from the item.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoUri = item.uri;
        Audioplayer_1591392185_82aad6d6b9.access$5100(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1591392185_82aad6d6b9.access$5500(owner);
        // The fields are all set before the dialog is shown.
        owner.showDialog(2);
    }
}
