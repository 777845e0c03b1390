/*
 * Shows track info for one AudioItem without looked-up metadata: dialog 3 is closed, the task and
 * pending item are cleared, artist, album, year and Shoutcast text are blank, and only the item's
 * title and description fill dialog 2.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392087_f96e4bd0bb$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audioplayer_1591392087_f96e4bd0bb outer;
    final AudioItem item;

    Audioplayer_1591392087_f96e4bd0bb$18(Audioplayer_1591392087_f96e4bd0bb player, AudioItem audioitem)
    {
        outer = player;
        item = audioitem;
    }
}
