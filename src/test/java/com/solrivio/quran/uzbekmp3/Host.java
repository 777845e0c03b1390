package com.solrivio.quran.uzbekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part that Robolectric leaves out: runs one instance of each service that the
 * app starts, hands it every start intent, registers its binder for binds, and records the local
 * broadcasts that the tests wait for. Also serves files over HTTP on 127.0.0.1.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final Map<Class<?>, Service> services = new HashMap<>();
	public final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;
	private int startId;

	public Host(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Broadcasts that carry the default category still match. Those with no category match
		// either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			// One instance per class, created on first use; onCreate runs here.
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
			ComponentName name = new ComponentName(app, cls);
			// Binding to this component then hands back this same instance's binder.
			shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, cls)));
		}
		return (T) service;
	}

	public void destroy(Class<? extends Service> cls) {
		Service service = services.remove(cls);
		if (service != null) {
			service.onDestroy();
		}
	}

	/** Starts the services that were asked for, and runs the main thread's pending work. */
	public void pump() {
		// At most 20 start intents are handled per pump, so a service that keeps starting itself
		// cannot loop forever. The rest wait for the next pump.
		for (int round = 0; round < 20; round++) {
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				break;
			}
			try {
				Class<? extends Service> cls =
						Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// Start ids keep increasing across every service that this host runs.
				service(cls).onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		// Runs the work that the started services posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app until it sends the local broadcast, and takes it off the list. */
	public Intent await(final String action) {
		final Intent[] found = new Intent[1];
		until(() -> {
			// Iterates over a copy because the matching intent is removed from the list itself.
			for (Intent intent : new ArrayList<>(broadcasts)) {
				if (action.equals(intent.getAction())) {
					// Removing the intent makes a second await for the same action wait for a new
					// broadcast.
					broadcasts.remove(intent);
					found[0] = intent;
					return true;
				}
			}
			return false;
		}, "no broadcast " + action);
		return found[0];
	}

	/** Runs the app, background work included, until the condition holds. */
	public void until(BooleanSupplier condition, String failure) {
		// Gives up after 10 s, pumping about every 5 ms.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail(failure);
	}

	/**
	 * The shadow retriever and player know a file descriptor by its file and offset, so a test can
	 * name the source of an asset that the app opens itself.
	 */
	public static DataSource assetSource(Context context, String path) throws IOException {
		// The descriptor number is read by reflection and named through /proc/self/fd, which
		// exists on Linux. The key has the form "<link target>@<offset>".
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				Field field = FileDescriptor.class.getDeclaredField("fd");
				field.setAccessible(true);
				return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))) + "@" + offset;
			} catch (ReflectiveOperationException | IOException e) {
				throw new IllegalStateException(e);
			}
		});
		// The key is built inside toDataSource, so the descriptor can be closed on return.
		try (AssetFileDescriptor afd = context.getAssets().openFd(path)) {
			return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
	}

	/** A screen's title, from its Audioplayer_<id>_activity_title string. */
	public String title(Class<?> screen) {
		return app.getString(app.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", app.getPackageName()));
	}

	/** Launches the app, taps the screen's row on the start screen and returns the intent that it starts. */
	public Intent openFromStart(Class<?> screen) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
		Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		// The list must be the first child of the content view.
		ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			if (title(screen).equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
				// Returns the intent that was asked for, without launching the screen.
				return shadowOf(start).getNextStartedActivity();
			}
		}
		throw new AssertionError("the start screen does not list " + title(screen));
	}

	/** Serves the bytes at the path with the given type; a delay sends them a few bytes at a time. */
	public String serve(String path, final String type, final byte[] body, final long delayMs) throws IOException {
		if (server == null) {
			// Port 0 takes a free port. One server is shared by every serve call until stop.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// A pool, so a slow response does not hold up the others.
			server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			server.start();
		}
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length is sent up front, so the client knows where the body ends.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The body goes out in 64-byte chunks with the delay after each: 6400 bytes at 30
				// ms take about 3 s.
				for (int i = 0; i < body.length; i += 64) {
					out.write(body, i, Math.min(64, body.length - i));
					out.flush();
					if (delayMs > 0) {
						Thread.sleep(delayMs);
					}
				}
			} catch (IOException | InterruptedException ignored) {
			}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Ends the services and the server: LocalBroadcastManager outlives a test. */
	public void stop() {
		// Iterates over a copy because destroy removes entries from the map.
		for (Class<?> cls : new ArrayList<>(services.keySet())) {
			destroy(cls.asSubclass(Service.class));
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		if (server != null) {
			server.stop(0);
		}
	}
}
