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
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // With no lookup result, the artist, album and year fields are cleared to empty strings,
        // and only the title and description come from the item.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingInfoItem = null;
        // The fields are all set before the dialog is shown.
        owner.showDialog(2);
    }
}
