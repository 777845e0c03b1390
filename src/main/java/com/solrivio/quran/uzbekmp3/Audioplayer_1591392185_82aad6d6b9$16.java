/*
 * Callback for one stream-info lookup on an audio item. Info goes to the owner's showTrackInfo for
 * that item, while an error message is kept in lastBadHtml only for the HTTP and not-status codes.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392185_82aad6d6b9$16 implements StreamInfoTask.DownloadCallback
{

    final Audioplayer_1591392185_82aad6d6b9 owner;
    final AudioItem item;

    Audioplayer_1591392185_82aad6d6b9$16(Audioplayer_1591392185_82aad6d6b9 audioplayer, AudioItem audioitem)
    {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 keep their message
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS)
        {
            owner.lastBadHtml = message;
        }
    }
}
