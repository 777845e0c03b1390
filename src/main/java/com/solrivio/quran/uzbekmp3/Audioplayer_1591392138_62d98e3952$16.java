/*
 * Receives stream-info results for one audio item: info is handed to the player's showTrackInfo
 * for that item, and for the two error codes checked the message is stored in the player's
 * lastBadHtml.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392138_62d98e3952$16 implements StreamInfoTask.DownloadCallback
{
    final Audioplayer_1591392138_62d98e3952 audioplayer;
    final AudioItem item;
    
    Audioplayer_1591392138_62d98e3952$16(final Audioplayer_1591392138_62d98e3952 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onInfo(final ShoutcastInfo loadResult) {
        this.audioplayer.showTrackInfo(this.item, loadResult);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep their message
        if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_NOT_STATUS) {
            this.audioplayer.lastBadHtml = message;
        }
    }
}
