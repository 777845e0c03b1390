package com.solrivio.quran.uzbekmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;

/**
 * Starts the app the way Android would, under Robolectric: launches the manifest's launcher
 * activity (the start screen), taps the first screen in its list, taps that screen's first row, and
 * writes what the start list and the screen show to target/screen.txt, and the screen to target/screen.png. Only the host's part is done here: the services are run and bound, and the
 * shadow player and retriever are told how long the bundled tracks play.
 *
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		// The player and the retriever both report 2000 ms for every bundled track, so the dump
		// shows a real total length and seek bar.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Retriever metadata is registered per source, so each file under audio is added one at a
		// time.
		for (String track : host.app.getAssets().list("audio")) {
			ShadowMediaMetadataRetriever.addMetadata(Host.assetSource(host.app, "audio/" + track),
					MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		}
		host.service(AudioService.class);

		// The start activity comes from the manifest's launcher intent rather than a named class.
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		Activity start = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		StringBuilder text = new StringBuilder("Title: " + start.getTitle() + "\n");
		dump(start.getWindow().getDecorView(), text);
		ListView screens = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		shadowOf(screens).performItemClick(0);
		// Robolectric only records started activities, so the screen is built by hand from the
		// recorded intent.
		Intent open = shadowOf(start).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(
				Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
		host.pump();

		RecyclerView list = activity.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.pump();
		// One second of playback, followed by another pump, so the clock and seek bar show
		// progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		host.pump();

		View screen = activity.getWindow().getDecorView();
		// This needs a laid-out decor view, because createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		text.append("\nTitle: ").append(activity.getTitle()).append('\n');
		dump(screen, text);
		try (FileWriter out = new FileWriter("target/screen.txt")) {
			out.write(text.toString());
		}
		System.out.print(text);
		host.stop();
	}

	/**
	 * Walks visible views depth first, writing buttons by content description, non-empty text, and
	 * seek bars as progress/max. A hidden view is skipped along with all its children.
	 */
	private static void dump(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ImageButton && view.getContentDescription() != null) {
			text.append("[").append(view.getContentDescription()).append("] ");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof SeekBar) {
			text.append("seek ").append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				dump(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
