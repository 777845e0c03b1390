/*
 * Stream-info download callback for one AudioItem: a result goes to the outer player's
 * showTrackInfo for that item.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392087_f96e4bd0bb$16
    implements StreamInfoTask.DownloadCallback
{

    @Override
    public final void onInfo(ShoutcastInfo loadresult)
    {
        outer.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only HTTP and not-status errors keep the returned HTML in lastBadHtml; other codes leave
        // any earlier value in place.
        if(code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS)
            outer.lastBadHtml = html;
    }

    final Audioplayer_1591392087_f96e4bd0bb outer;
    final AudioItem item;

    Audioplayer_1591392087_f96e4bd0bb$16(Audioplayer_1591392087_f96e4bd0bb player, AudioItem audioitem)
    {
        outer = player;
        item = audioitem;
    }
}
