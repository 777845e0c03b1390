package com.solrivio.quran.uzbekmp3;

/**
 * Fallback that shows the item with only its title and description, with no looked-up info.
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
        // Unlike the track info callback, the task and the pending item are cleared before the
        // fields are set.
        owner.trackInfoTask = null;
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
