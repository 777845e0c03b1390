/*
 * Fallback used when no track info is available: it removes dialog 3, blanks artist, album, year
 * and shoutcast, takes title and description from the captured item, and shows dialog 2, as $17
 * does for a null trackInfo. Unlike $17, hideTrackInfo runs before the fields are filled.
 */
package com.solrivio.quran.uzbekmp3;

/**
 * When track info service can't get any track info, show default dialog.
 */
final class Audioplayer_1591392134_225546bcf8$18
	implements Runnable
{

	final AudioItem item;

	final Audioplayer_1591392134_225546bcf8 owner;

	Audioplayer_1591392134_225546bcf8$18( Audioplayer_1591392134_225546bcf8 audioPlayerActivity,
			AudioItem audioItem )
	{
		owner = audioPlayerActivity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		owner.resetTrackInfoState();
		owner.hideTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
