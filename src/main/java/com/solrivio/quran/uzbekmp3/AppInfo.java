/*
 * Looks up the application's theme resource id and its display label from the app's
 * ApplicationInfo; the theme argument does not change the label.
 */
package com.solrivio.quran.uzbekmp3;

import android.content.Context;

/**
 * The app's theme and title.
 */
public class AppInfo {
	public static int appTheme(Context context) {
		return context.getApplicationInfo().theme;
	}

	public static String appTitle(Context context, int theme) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
