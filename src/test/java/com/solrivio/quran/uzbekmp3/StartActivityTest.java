/*
 * Checks that the start_screens array holds 30 activity class names in strictly ascending order,
 * and that StartActivity lists one title for each of them in that same order. It then opens one
 * screen from the start, as the start screen would, and checks that pressing Up starts
 * StartActivity again and finishes that screen.
 */
package com.solrivio.quran.uzbekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void listsTheScreensByTitleAndOpensThemWithUpBackToTheStart() throws Exception {
		Host host = new Host();
		host.service(AudioService.class);
		String[] screens = host.app.getResources().getStringArray(R.array.start_screens);
		assertEquals(30, screens.length);
		for (int i = 1; i < screens.length; i++) {
			// A result below zero means strictly ascending, so a duplicate name (which compares as
			// 0) fails too.
			assertTrue("playlist order at " + screens[i], screens[i - 1].compareTo(screens[i]) < 0);
		}
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The list is expected as the first child of the content frame, not found by an id.
		ListView list = (ListView) ((android.view.ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(screens.length, list.getCount());
		for (int i = 0; i < screens.length; i++) {
			// Each entry must be a fully qualified class name that Class.forName can load; the row
			// text must match the title the host gives for that class.
			assertEquals(host.title(Class.forName(screens[i])), list.getItemAtPosition(i));
		}

		Intent open = host.openFromStart(Audioplayer_1591392144_605c0eb677.class);
		assertEquals(Audioplayer_1591392144_605c0eb677.class.getName(), open.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(Audioplayer_1591392144_605c0eb677.class, open).setup().get();
		// Masks the display options so only the home-as-up flag is tested.
		assertTrue((screen.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// Simulates a tap on the action bar's home item.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(StartActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		host.stop();
	}
}
