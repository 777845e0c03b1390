package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392087_f96e4bd0bb$16
    implements StreamInfoTask.DownloadCallback
{

    @Override
    public final void onInfo(ShoutcastInfo loadresult)
    {
        // Forwards the load result together with the item this listener was created for.
        this$0.showTrackInfo(val$item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 store the message; other codes are ignored.
        if(i == StreamInfoTask.ERROR_HTTP || i == StreamInfoTask.ERROR_NOT_STATUS)
            this$0.lastBadHtml = s;
    }

    final Audioplayer_1591392087_f96e4bd0bb this$0;
    final AudioItem val$item;

    Audioplayer_1591392087_f96e4bd0bb$16(Audioplayer_1591392087_f96e4bd0bb player, AudioItem audioitem)
    {
        this$0 = player;
        val$item = audioitem;
    }
}
