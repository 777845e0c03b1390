package com.solrivio.quran.uzbekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.";
	private static final String EXTRA = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.";
	private static final String FILE = "Audioplayer_1591392144_605c0eb677_playlist.json";

	private final Host host = new Host(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

	@After
	public void tearDown() {
		host.stop();
	}

	private Intent request(String action) {
		return new Intent(PREFIX + "action." + action, null, host.app, Audioplayer_1591392144_605c0eb677_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE);
	}

	private Intent expand() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
		expander.id = "Audioplayer_1591392144_605c0eb677/playlist_21";
		Audioplayer_1591392144_605c0eb677_PlaylistManager.setCurrentPlaylist(expander.build());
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
	public void expandsSavesAndLoadsThePlaylistBack() {
		host.app.startService(expand());
		host.await(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		Playlist expanded = Audioplayer_1591392144_605c0eb677_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("Sample track 1", expanded.getItem(0).title);
		assertTrue(expanded.getItem(0).isAsset());
		host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
		assertTrue(host.app.getFileStreamPath(FILE).exists());

		Audioplayer_1591392144_605c0eb677_PlaylistManager.setCurrentPlaylist(null);
		host.app.startService(request("LOAD"));
		assertEquals("Audioplayer_1591392144_605c0eb677/playlist_21",
				host.await(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audioplayer_1591392144_605c0eb677_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isEqual(expanded));
		assertEquals("A two-second tone at 554 Hz", loaded.getItem(1).description);
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1591392144_605c0eb677_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void loadReportsAStaleOrMissingFile() throws Exception {
		host.app.startService(request("LOAD"));
		assertEquals("NOT_FOUND", status(host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")));

		host.app.startService(expand());
		host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
		Thread.sleep(20);
		host.app.startService(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", status(host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED")));
	}

	@Test
	public void saveWithNoPlaylistAndCancelReportErrors() {
		Audioplayer_1591392144_605c0eb677_PlaylistManager.setCurrentPlaylist(null);
		host.app.startService(request("SAVE"));
		assertEquals("ERROR_SAVING", status(host.await(PREFIX + "broadcast.ERROR")));

		Audioplayer_1591392144_605c0eb677_PlaylistManager manager =
				host.service(Audioplayer_1591392144_605c0eb677_PlaylistManager.class);
		manager.onStartCommand(request("CANCEL"), 0, 100);
		manager.onStartCommand(expand(), 0, 101);
		assertEquals("CANCELLED_EXPANDING", status(host.await(PREFIX + "broadcast.ERROR")));
	}

	@Test
	public void aPodcastFeedExpandsIntoItsEpisodes() throws Exception {
		String feed = "<rss><channel><title>Lessons</title>"
				+ "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\"/></item>"
				+ "<item><title>Two</title><description>Second</description><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
				+ "</channel></rss>";
		String url = host.serve("/feed.xml", "application/rss+xml", feed.getBytes("UTF-8"), 0);
		Playlist playlist = new Playlist.PlaylistExpander("p", "P").addTracks(
				new String[] {"track1.wav", url}, new String[] {"Bundled", "Feed"},
				new String[] {"", ""}, new String[] {"asset", "podcast"}).build();
		assertEquals(3, playlist.size());
		assertEquals("Bundled", playlist.getItem(0).title);
		assertEquals("Two", playlist.getItem(2).title);
		assertEquals("Second", playlist.getItem(2).description);
		assertEquals("http://127.0.0.1/2.mp3", playlist.getItem(2).url);
		assertEquals("Lessons", playlist.getItem(1).album);
		assertTrue(playlist.getItem(1).isCacheable());

		assertNull(new Playlist.PlaylistExpander("p", "P").addTracks(new String[] {url.replace("feed.xml", "none.xml")},
				new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"}).build());
	}
}
