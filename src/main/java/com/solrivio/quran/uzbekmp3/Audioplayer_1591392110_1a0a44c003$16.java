/*
 * Passes a stream-info download result for one AudioItem to the owning activity, which shows the
 * info for that item or keeps the error text.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392110_1a0a44c003$16 implements StreamInfoTask.DownloadCallback {

    Audioplayer_1591392110_1a0a44c003$16(Audioplayer_1591392110_1a0a44c003 activity, com.solrivio.quran.uzbekmp3.AudioItem item) {
        super();
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onInfoLoaded(com.solrivio.quran.uzbekmp3.ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the string in lastBadHtml; other error codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    final Audioplayer_1591392110_1a0a44c003 this$0;
    final com.solrivio.quran.uzbekmp3.AudioItem val$item;
}
