package com.solrivio.quran.uzbekmp3;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start ("activity 000"): lists the audio player screens that R.array.start_screens
 * names, each by its title string, and opens the one that is tapped.
 */
public class StartActivity extends AndromoActivity {

	@Override
	protected void setContentView() {
		// The entries are fully qualified activity class names.
		final String[] screens = getResources().getStringArray(R.array.start_screens);
		String[] titles = new String[screens.length];
		for (int i = 0; i < screens.length; i++) {
			// The simple class name: "a.b.PlayerActivity" gives "PlayerActivity", looked up as the
			// string "PlayerActivity_activity_title".
			String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);
			// Every entry needs such a string. getIdentifier gives 0 for a missing one, and
			// getString(0) throws.
			titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opened by class name in this app's package, so the activity must be declared in
				// the manifest.
				startActivity(new Intent().setClassName(StartActivity.this, screens[position]));
			}
		});
		setContentView(list);
	}
}
