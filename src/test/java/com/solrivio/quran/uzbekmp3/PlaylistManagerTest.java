/*
 * Runs the same tests against each playlist manager service in the list, reaching its static
 * members by reflection and its actions through a prefix that each class reports. A test asks a
 * manager to expand a playlist from resource arrays and save it, to load it back, to report a
 * missing or stale file, or to report a failed save or a cancelled expansion. It then checks the
 * local broadcasts and STATUS extras that come back. Each class gets its own JSON file name and
 * its own Host, which tearDown stops.
 */
package com.solrivio.quran.uzbekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** The load, expand, save and cancel intents of every built playlist manager. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * All managers share this extra prefix.
	 */
	private static final String EXTRA = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.";

	/**
	 * The runner builds one test instance for each class in this array and names the instance
	 * after that class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Object[] managers() {
		return new Object[] {
			AudioplayerPlaylistManager.class,
			Audioplayer_1591391817_a7ca54ca67_PlaylistManager.class,
			Audioplayer_1591392002_cdeef328b9_PlaylistManager.class,
			Audioplayer_1591392066_dbdf2194ae_PlaylistManager.class,
			Audioplayer_1591392072_e812ada1f4_PlaylistManager.class,
			Audioplayer_1591392075_6f426f5e0a_PlaylistManager.class,
			Audioplayer_1591392078_ad62e45ea1_PlaylistManager.class,
			Audioplayer_1591392082_9ba7363049_PlaylistManager.class,
			Audioplayer_1591392087_f96e4bd0bb_PlaylistManager.class,
			Audioplayer_1591392094_f6a3e9095e_PlaylistManager.class,
			Audioplayer_1591392097_cfdb1be2cb_PlaylistManager.class,
			Audioplayer_1591392101_0dc5c57011_PlaylistManager.class,
			Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.class,
			Audioplayer_1591392110_1a0a44c003_PlaylistManager.class,
			Audioplayer_1591392118_1a64f6fc46_PlaylistManager.class,
			Audioplayer_1591392122_045dbc3548_PlaylistManager.class,
			Audioplayer_1591392125_a883e1b725_PlaylistManager.class,
			Audioplayer_1591392130_3d15537267_PlaylistManager.class,
			Audioplayer_1591392134_225546bcf8_PlaylistManager.class,
			Audioplayer_1591392144_605c0eb677_PlaylistManager.class,
			Audioplayer_1591392148_acadbc7cf3_PlaylistManager.class,
			Audioplayer_1591392152_7ca73144b7_PlaylistManager.class,
			Audioplayer_1591392161_5b60be2356_PlaylistManager.class,
			Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.class,
			Audioplayer_1591392180_1f8edddf98_PlaylistManager.class,
			Audioplayer_1591392185_82aad6d6b9_PlaylistManager.class,
			Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.class,
			Audioplayer_1591392194_aba1281fea_PlaylistManager.class,
			Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.class,
			PlaylistManager.class,
		};
	}

	private final Class<? extends Service> manager;
	private final String prefix;
	private final String file;
	private final Host host;

	public PlaylistManagerTest(Class<? extends Service> manager) throws Exception {
		this.manager = manager;
		// The prefix is read from the class itself, and the action and broadcast names below are
		// built on it.
		prefix = (String) call(manager, "getActionPrefix");
		// A file named after the class keeps managers from reading each other's saved playlist.
		file = manager.getSimpleName() + "_playlist.json";
		host = new Host(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	/**
	 * Calls one of the manager's static methods: each manager is a class of its own, and some name
	 * these methods otherwise, so the methods that read the saved status and get or set the
	 * current playlist are found by their types, and the public action prefix by the end of its name.
	 */
	static Object call(Class<?> manager, String name, Object... args) throws Exception {
		for (Method method : manager.getDeclaredMethods()) {
			Class<?>[] types = method.getParameterTypes();
			// Any name other than the three handled above is taken as setCurrentPlaylist, meaning
			// a method whose one parameter is a Playlist. For example, call(manager, "readStatus",
			// app) needs a static method that returns PlaylistStatus and takes exactly one
			// argument.
			boolean found = name.equals("getActionPrefix") ? method.getName().endsWith("Prefix") && Modifier.isPublic(method.getModifiers())
					: name.equals("readStatus") ? method.getReturnType() == PlaylistStatus.class
					: name.equals("getCurrentPlaylist") ? method.getReturnType() == Playlist.class
					: types.length == 1 && types[0] == Playlist.class;
			// The first static method of a matching kind and argument count is invoked, in the
			// order that getDeclaredMethods lists them.
			if (found && Modifier.isStatic(method.getModifiers()) && types.length == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * The intent names the manager class, so Host's pump hands it to that manager's single
	 * instance.
	 */
	private Intent request(String action) {
		return new Intent(prefix + "action." + action, null, host.app, manager)
				.putExtra(EXTRA + "FILENAME", file);
	}

	private Intent expand() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		// An empty playlist with the expected id is made current first, and the expansion fills in
		// tracks for it.
		expander.id = "Audioplayer_1591392144_605c0eb677/playlist_21";
		call(manager, "setCurrentPlaylist", expander.build());
		// With SAVE_AFTER_EXPANDING set, a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
		return request("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1591392144_605c0eb677_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1591392144_605c0eb677_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591392144_605c0eb677_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1591392144_605c0eb677_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private String status(Intent broadcast) {
		return broadcast.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void expandsSavesAndLoadsThePlaylistBack() throws Exception {
		AudioService audioService = host.service(AudioService.class);
		// AudioService holds a playlist with the same id. The test expects the expansion to give
		// it the three expanded tracks as well.
		audioService.setPlaylist(new Playlist.PlaylistExpander("Audioplayer_1591392144_605c0eb677/playlist_21", "Before").build());
		host.app.startService(expand());
		host.await(prefix + "broadcast.PLAYLIST_EXPANDED");
		Playlist expanded = (Playlist) call(manager, "getCurrentPlaylist");
		assertEquals(3, expanded.size());
		assertEquals(3, audioService.getPlaylist().size());
		assertEquals("Sample track 1", expanded.getItem(0).title);
		assertTrue(expanded.getItem(0).isAsset());
		host.await(prefix + "broadcast.PLAYLIST_SAVED");
		assertTrue(host.app.getFileStreamPath(file).exists());

		// Casting null to Object passes one null argument instead of a null varargs array, so call
		// still finds the one-parameter setter. Clearing the current playlist makes LOAD read the
		// file.
		call(manager, "setCurrentPlaylist", (Object) null);
		host.app.startService(request("LOAD"));
		assertEquals("Audioplayer_1591392144_605c0eb677/playlist_21",
				host.await(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = (Playlist) call(manager, "getCurrentPlaylist");
		assertTrue(loaded.isEqual(expanded));
		assertEquals("A two-second tone at 554 Hz", loaded.getItem(1).description);
		// A file that was just saved, then loaded with no age limit, reads as FRESH.
		assertEquals(PlaylistStatus.FRESH, call(manager, "readStatus", host.app));
	}

	@Test
	public void loadReportsAStaleOrMissingFile() throws Exception {
		// The test expects LOAD to find no file yet and to answer NOT_FOUND.
		host.app.startService(request("LOAD"));
		assertEquals("NOT_FOUND", status(host.await(prefix + "broadcast.PLAYLIST_NOT_LOADED")));

		host.app.startService(expand());
		host.await(prefix + "broadcast.PLAYLIST_SAVED");
		// Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS limit, so
		// LOAD reports STALE.
		Thread.sleep(20);
		host.app.startService(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", status(host.await(prefix + "broadcast.PLAYLIST_NOT_LOADED")));
	}

	@Test
	public void saveWithNoPlaylistAndCancelReportErrors() throws Exception {
		// With no current playlist, SAVE has nothing to write and reports ERROR_SAVING.
		call(manager, "setCurrentPlaylist", (Object) null);
		host.app.startService(request("SAVE"));
		assertEquals("ERROR_SAVING", status(host.await(prefix + "broadcast.ERROR")));

		Service service = host.service(manager);
		// CANCEL and EXPAND go straight to onStartCommand, in that order, and the expansion is
		// expected to report CANCELLED_EXPANDING.
		service.onStartCommand(request("CANCEL"), 0, 100);
		service.onStartCommand(expand(), 0, 101);
		assertEquals("CANCELLED_EXPANDING", status(host.await(prefix + "broadcast.ERROR")));
	}
}
