/*
 * Callback for a stream info request about one audio item: a result goes to the owner's
 * showTrackInfo with that item, and errors are only recorded.
 */
package com.solrivio.quran.uzbekmp3;

final class Audioplayer_1591392130_3d15537267$16 implements StreamInfoTask.DownloadCallback
{
    final Audioplayer_1591392130_3d15537267 owner;
    final AudioItem aitem;
    
    Audioplayer_1591392130_3d15537267$16(final Audioplayer_1591392130_3d15537267 owner, final AudioItem aitem) {
        this.owner = owner;
        this.aitem = aitem;
    }
    
    @Override
    public void onInfo(final ShoutcastInfo loadResult) {
        this.owner.showTrackInfo(this.aitem, loadResult);
    }
    
    @Override
    public void onError(final String lastBadHtml, final int n) {
        // Only HTTP and not-status errors keep the received HTML in the owner; any other code is
        // ignored.
        if (n == StreamInfoTask.ERROR_HTTP || n == StreamInfoTask.ERROR_NOT_STATUS) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
}
