package com.solrivio.quran.uzbekmp3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the screen's content, shows its title in the action bar
 * with Up when the screen names a parent, and tells the screen the bar's colours.
 */
public abstract class AndromoActivity extends Activity {

	/** Tells whether Up can reach a screen's parent. */
	public static class ParentChecker {
		/** True when the activity names a parent screen that this app holds, in the given style. */
		public boolean check(Activity activity, String style) {
			// Only this app's screens name parents, so any other activity has no Up target. The
			// style argument is not read.
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			// The first name that loads as a class is enough. Names that fail to load are skipped,
			// and the default empty array gives false.
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					Class.forName(name);
					return true;
				} catch (ClassNotFoundException ignored) {
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// With the bar on, Up shows only when a parent can be reached. With it off, the bar is
			// hidden whole.
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/** Once the screen has made its views, it gets the bar's colours. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The text colour is read from a context themed with toolbar_theme, so it matches the text
		// drawn on the bar.
		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
				ThemeUtils.colorOf(ThemeUtils.themedContext(this, toolbarTheme)));
	}

	/** Lays out the screen's content. */
	protected abstract void setContentView();

	/**
	 * By default there are no parents, so Up never shows and onOptionsItemSelected passes the item
	 * on.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** The action bar's colour, and the colour of the text on it. */
	protected void onToolbarSwatchReady(int requestedColor, int actualColor) {
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	protected boolean isParentReachable() {
		return new ParentChecker().check(this, "material");
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** The ad service's late load; the ad stand-in shows no ad, so nothing calls it here. */
	public void onDelayedAdLoad() {
	}

	/**
	 * The inflater and the ad flag are not read; only the standard menu creation runs.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showsAds) {
		return super.onCreateOptionsMenu(menu);
	}

	/** What a screen keeps across a configuration change. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The platform hook forwards to the custom one, so a screen overrides only
		// onRetainCustomNonConfigurationInstance.
		return onRetainCustomNonConfigurationInstance();
	}

	/** Up goes back to the first parent screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is taken here only when a parent resolves; otherwise the item goes to the default
		// handling.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			for (String name : getParentClassNamesArray()) {
				try {
					// CLEAR_TOP brings back a parent already in the task instead of stacking a new
					// one, and this screen finishes. The first name that loads wins.
					startActivity(new Intent(this, Class.forName(name)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
					return true;
				} catch (ClassNotFoundException ignored) {
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
