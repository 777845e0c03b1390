package com.solrivio.quran.uzbekmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second, from start until stop.
 */
public class Blinker {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	public Blinker(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	public void start() {
		// Clearing any pending tick first means calling start twice never runs two loops at once.
		stop();
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
