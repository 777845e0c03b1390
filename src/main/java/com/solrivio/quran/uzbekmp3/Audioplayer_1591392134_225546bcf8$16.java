/*
 * Listener that hands a finished load to the owner's showTrackInfo together with the captured
 * item.
 */
package com.solrivio.quran.uzbekmp3;

/**
 * When load is complete, show track info.
 */
final class Audioplayer_1591392134_225546bcf8$16 implements ContentLoader.LoadListener
{

	final AudioItem item;

	final Audioplayer_1591392134_225546bcf8 owner;

	Audioplayer_1591392134_225546bcf8$16( Audioplayer_1591392134_225546bcf8 audioPlayerActivity,
			AudioItem audioItem )
	{
		owner = audioPlayerActivity;
		item = audioItem;
	}

	@Override
	public final void onLoaded( LoadResult loadResult )
	{
		owner.showTrackInfo( item, loadResult );
	}

	@Override
	public final void onError( String errorHtml, int exceptionType )
	{
		// Only error types -3 and -1 keep the error HTML in owner.lastBadHtml; other types are
		// ignored and nothing is shown.
		if ( exceptionType == -3 || exceptionType == -1 )
		{
			owner.lastBadHtml = errorHtml;
		}

	}
}
