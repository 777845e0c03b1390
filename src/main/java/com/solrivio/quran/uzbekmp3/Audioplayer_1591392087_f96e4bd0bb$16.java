package com.solrivio.quran.uzbekmp3;

final class AudioItemLoadListener
    implements AudioItemLoader.Listener
{

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        // Forwards the load result together with the item this listener was created for.
        Audioplayer_1591392087_f96e4bd0bb.access$3300(this$0, val$item, loadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 store the message; other codes are ignored.
        if(i == -3 || i == -1)
            this$0.loadErrorMessage = s;
    }

    final Audioplayer_1591392087_f96e4bd0bb this$0;
    final AudioItem val$item;

    AudioItemLoadListener(Audioplayer_1591392087_f96e4bd0bb player, AudioItem audioitem)
    {
        this$0 = player;
        val$item = audioitem;
    }
}
