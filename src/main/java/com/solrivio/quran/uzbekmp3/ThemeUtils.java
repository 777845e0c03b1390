package com.solrivio.quran.uzbekmp3;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme and layout values read from the app's resources.
 */
public class ThemeUtils {

	/**
	 * The size in whole pixels; a dimension of 0 or less means there is no ideal width, which is
	 * what hasIdealColumnWidth reports.
	 */
	public static int getIdealColumnWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.ideal_column_width);
	}

	public static boolean hasIdealColumnWidth(Context context) {
		return getIdealColumnWidth(context) > 0;
	}

	/** The resource that a theme attribute points at, or 0. */
	public static int resolveThemeRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With references resolved, resourceId is 0 when the attribute holds a literal value
		// rather than a resource, so a literal also gives 0 here.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context themedContext(Context context, int themeRes) {
		// A theme of 0 keeps the context as it is, so the result of resolveThemeRes can be passed
		// straight in.
		return themeRes != 0 ? new ContextThemeWrapper(context, themeRes) : context;
	}

	/** The colour a theme attribute gives, or -1 when the theme has none. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return -1;
		}
		// A colour resource is looked up against the theme; a literal colour sits in data.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
	}

	/** The theme's text colour. */
	public static int colorOf(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The colour dimmed as the theme dims what is off. */
	public static int tinted(Context context, int color) {
		TypedValue value = new TypedValue();
		float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
		// Keeps the RGB bits and replaces the alpha byte: an alpha of 0.5 gives round(127.5) =
		// 128, so the top byte is 0x80.
		return (color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
	}
}
