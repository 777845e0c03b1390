/*
 * Load listener bound to one activity and one AudioItem; a finished load is passed, together with
 * that item, to an activity helper.
 */
package com.solrivio.quran.uzbekmp3;

final class StreamInfoListener implements DownloadManager.LoadListener {
    final AudioplayerActivity player;
    final AudioItem item;

    StreamInfoListener(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        AudioplayerActivity.access$3300(player, item, loadresult);
        return;
    }

    @Override
    public final void onResponse(String s, int j) {
        // Keep the response text for the codes -3 and -1
        if (j == -3 || j == -1) {
            // A later matching response overwrites the earlier text.
            player.lastErrorHtml = s;
        }
    }
}
