/*
 * Callback for a stream-info request about one item: a result goes to player.showTrackInfo with
 * that item.
 */
package com.solrivio.quran.uzbekmp3;

final class TrackLoadCallback implements StreamInfoTask.DownloadCallback {

  private final Audioplayer_1591392148_acadbc7cf3 player;
  private AudioItem item;

  TrackLoadCallback(Audioplayer_1591392148_acadbc7cf3 player, AudioItem item) {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onInfo(ShoutcastInfo info) {
    player.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String err, int errorType) {
    // Only the HTTP and not-status error types are recorded; any other type is ignored and nothing
    // is shown.
    switch (errorType) {
    case StreamInfoTask.ERROR_HTTP:
    case StreamInfoTask.ERROR_NOT_STATUS:
      // Keep track of the value that caused the error
      player.lastBadHtml = err;
      break;
    }
  }

}
