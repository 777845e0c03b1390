package com.solrivio.quran.uzbekmp3;

/**
 * Fallback that shows the item with only its title and URI, without any looked-up track info.
 */
final class Audioplayer_1591392185_82aad6d6b9$18 implements Runnable
{

    final Audioplayer_1591392185_82aad6d6b9 owner;
    final AudioItem item;

    Audioplayer_1591392185_82aad6d6b9$18(Audioplayer_1591392185_82aad6d6b9 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Unlike the track info callback, both helpers run before the fields are set.
        Audioplayer_1591392185_82aad6d6b9.access$5300(owner);
        Audioplayer_1591392185_82aad6d6b9.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUri = item.uri;
        Audioplayer_1591392185_82aad6d6b9.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
