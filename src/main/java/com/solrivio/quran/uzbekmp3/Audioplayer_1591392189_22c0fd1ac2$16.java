/*
 * Passes load callbacks for one AudioItem to the outer Audioplayer_1591392189_22c0fd1ac2. Result
 * objects go to its access$3300 together with the item.
 */
package com.solrivio.quran.uzbekmp3;

// Receives the load result for an audio item.
final class Audioplayer_1591392189_22c0fd1ac2$16 implements DownloadManager.LoadListener
{

    final Audioplayer_1591392189_22c0fd1ac2 outer;

    final AudioItem item;

    @Override
    public final void onStatus(String html, int code)
    {
        // Only for codes -3 and -1 is the html kept in outer.lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1)
        {
            outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoaded(LoadResult loadresult1)
    {
        Audioplayer_1591392189_22c0fd1ac2.access$3300(outer, item, loadresult1);
    }

    Audioplayer_1591392189_22c0fd1ac2$16(Audioplayer_1591392189_22c0fd1ac2 audioplayer_1591392189_22c0fd1ac2,
                                         AudioItem audioitem)
    {
        outer = audioplayer_1591392189_22c0fd1ac2;
        item = audioitem;
    }
}
