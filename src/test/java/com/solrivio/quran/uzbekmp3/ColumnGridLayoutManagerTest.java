/*
 * Checks that ColumnGridLayoutManager picks the span count whose column width comes nearest the
 * ideal column width, and that it waits for a real width before changing the count given to its
 * constructor.
 */
package com.solrivio.quran.uzbekmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Setting the frame as the activity's content and idling the main looper gives views added to
	 * it a window and a layout pass.
	 */
	private FrameLayout attachedFrame() {
		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);
		shadowOf(Looper.getMainLooper()).idle();
		return frame;
	}

	@Test
	public void takesTheSpanCountClosestToTheIdealColumnWidth() {
		// The ideal width is 360dp, 360 px at Robolectric's default density: 1000 / 3 comes closest.
		RecyclerView recycler = new RecyclerView(activity);
		// Laying the recycler out before it is attached gives it a 1000 px width at once.
		recycler.layout(0, 0, 1000, 100);
		attachedFrame().addView(recycler);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
		recycler.setLayoutManager(manager);
		assertEquals(3, manager.getSpanCount());
		// Detaching and reattaching the recycler must keep the count at 3.
		FrameLayout frame = (FrameLayout) recycler.getParent();
		frame.removeView(recycler);
		frame.addView(recycler);
		assertEquals(3, manager.getSpanCount());
	}

	@Test
	public void withNoWidthKeepsItsCountUntilTheFirstLayout() {
		// Without a layout the recycler has no width, so the constructor's count of 1 stands until
		// idling runs layout at 720 px. There 720 / 2 = 360 matches the ideal width exactly,
		// giving 2.
		RecyclerView recycler = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
		recycler.setLayoutManager(manager);
		attachedFrame().addView(recycler, new FrameLayout.LayoutParams(720, 100));
		assertEquals(1, manager.getSpanCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, manager.getSpanCount());
	}
}
