package com.solrivio.quran.uzbekmp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad, and the ad's
 * place on the screen stays empty and takes no room.
 */
public class AdHelper {
	public static void show(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
