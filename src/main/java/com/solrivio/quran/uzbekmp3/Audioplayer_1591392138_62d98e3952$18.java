package com.solrivio.quran.uzbekmp3;

/**
 * Fallback that shows dialog 2 with only the title and path when no track details are available.
 */
final class Audioplayer_1591392138_62d98e3952$18 implements Runnable
{
    final Audioplayer_1591392138_62d98e3952 audioplayer;
    final AudioItem item;
    
    Audioplayer_1591392138_62d98e3952$18(final Audioplayer_1591392138_62d98e3952 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audioplayer.removeDialog(3);
        Audioplayer_1591392138_62d98e3952.access$5300(this.audioplayer);
        // This runs before the fields are filled, which is the reverse of the order in the
        // callback that has a result.
        Audioplayer_1591392138_62d98e3952.access$5500(this.audioplayer);
        this.audioplayer.infoTitle = this.item.title;
        this.audioplayer.infoArtist = "";
        this.audioplayer.infoAlbum = "";
        this.audioplayer.infoYear = "";
        this.audioplayer.infoComment = "";
        this.audioplayer.infoPath = this.item.path;
        Audioplayer_1591392138_62d98e3952.access$5100(this.audioplayer);
        this.audioplayer.infoReady = true;
        this.audioplayer.showDialog(2);
    }
}
