package com.solrivio.quran.uzbekmp3;

import android.widget.Toast;

/**
 * When track info can't be retrieved, just show a toast message.
 */
final class Audioplayer_1591392134_225546bcf8$19
	implements Runnable
{

	final Audioplayer_1591392134_225546bcf8 owner;

	Audioplayer_1591392134_225546bcf8$19( Audioplayer_1591392134_225546bcf8 audioPlayerActivity )
	{
		super();
		owner = audioPlayerActivity;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast is shown. Duration 1 is Toast.LENGTH_LONG.
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, 1 )
			.show();
	}
}
