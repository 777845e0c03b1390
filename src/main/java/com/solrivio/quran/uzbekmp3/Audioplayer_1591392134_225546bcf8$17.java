/*
 * Callback that fills the owner's track-info fields and swaps dialog 3 for dialog 2; title and
 * description always come from the captured item, while artist, album and year come from
 * trackInfo.
 */
package com.solrivio.quran.uzbekmp3;

/**
 * When track info service completes, show track info dialog.
 */
final class Audioplayer_1591392134_225546bcf8$17 implements TrackInfoCallback
{

	final AudioItem item;

	final Audioplayer_1591392134_225546bcf8 owner;

	Audioplayer_1591392134_225546bcf8$17( Audioplayer_1591392134_225546bcf8 audioPlayerActivity,
			AudioItem audioItem )
	{
		owner = audioPlayerActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		owner.removeDialog( 3 );
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		// A null trackInfo is treated as no info, so the fields become empty strings rather than
		// keeping earlier values.
		if ( trackInfo != null )
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.hideTrackInfo();
		owner.showDialog( 2 );
	}
}
