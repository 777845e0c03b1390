package com.solrivio.quran.uzbekmp3;

import android.content.Context;

/**
 * Theme and layout values read from the app's resources.
 */
public class ThemeUtils {

	public static int getIdealColumnWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.ideal_column_width);
	}

	public static boolean hasIdealColumnWidth(Context context) {
		return getIdealColumnWidth(context) > 0;
	}
}
