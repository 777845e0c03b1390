/*
 * Receives looked-up track metadata for one AudioItem and shows it: closes dialog 3, clears the
 * running task and pending item, fills the player's track info fields and opens dialog 2 scrolled
 * to the top.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392087_f96e4bd0bb$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with blank artist, album and year; title and
        // description always come from the item itself.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingInfoItem = null;
        outer.showDialog(2);
    }

    final Audioplayer_1591392087_f96e4bd0bb outer;
    final AudioItem item;

    Audioplayer_1591392087_f96e4bd0bb$17(Audioplayer_1591392087_f96e4bd0bb player, AudioItem audioitem)
    {
        outer = player;
        item = audioitem;
    }
}
