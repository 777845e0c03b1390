/*
 * Receives broadcasts addressed to it and ignores them, since onReceive is empty.
 */
package com.solrivio.quran.uzbekmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {}
}
