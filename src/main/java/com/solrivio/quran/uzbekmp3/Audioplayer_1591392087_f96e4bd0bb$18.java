package com.solrivio.quran.uzbekmp3;

/**
 * Shows the info dialog with only title and description, the tag fields cleared to empty strings.
 */
final class AudioItemRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1591392087_f96e4bd0bb.access$5300(this$0);
        Audioplayer_1591392087_f96e4bd0bb.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1591392087_f96e4bd0bb.access$5100(this$0);
        this$0.infoDialogRequested = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1591392087_f96e4bd0bb this$0;
    final AudioItem val$item;

    AudioItemRunnable(Audioplayer_1591392087_f96e4bd0bb player, AudioItem audioitem)
    {
        this$0 = player;
        val$item = audioitem;
    }
}
