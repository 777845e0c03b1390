/*
 * Exercises AudioCacheService end to end under Robolectric. Each test serves audio from Host's
 * local HTTP server, sends start intents to the service through Host, and waits for the local
 * broadcasts that AudioCache, FileDownloader and AudioCacheUpdater send. Host keeps one service
 * instance per class, so direct calls on the returned service and the intents it receives act on
 * the same cache. The tests cover downloading, refusing, cancelling, deleting, saving and loading
 * cache files, merging an old file, recording a download into a cache file that is no longer
 * current, and when foreground mode ends.
 */
package com.solrivio.quran.uzbekmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solrivio.quran.uzbekmp3.AudioCacheService.Actions;
import com.solrivio.quran.uzbekmp3.AudioCacheService.Extras;
import com.solrivio.quran.uzbekmp3.CacheItem.CacheState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String CACHE = "com.solrivio.quran.uzbekmp3.AudioCache.broadcast.";
	private static final String DOWNLOADER = "com.solrivio.quran.uzbekmp3.FileDownloader.broadcast.";
	private static final String UPDATER_SAVED = "com.solrivio.quran.uzbekmp3.AudioCacheUpdater.broadcast.SAVED";

	/**
	 * Host only records these actions, so awaiting any other one fails once Host's ten-second
	 * deadline passes.
	 */
	private final Host host = new Host(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
			CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", CACHE + "DOWNLOADING",
			DOWNLOADER + "CANCELLED", UPDATER_SAVED);
	/**
	 * The byte at index i is i cut to a byte, so values run from 0 to 255 and repeat, and a
	 * dropped or reordered chunk makes assertArrayEquals fail. Host sends these 3000 bytes as 46
	 * full 64-byte chunks and one chunk of 56.
	 */
	private final byte[] audio = new byte[3000];

	{
		for (int i = 0; i < audio.length; i++) {
			audio[i] = (byte) i;
		}
	}

	@After
	public void tearDown() {
		// Services are destroyed first, then null is registered under every cache file name these
		// tests use.
		host.stop();
		for (String name : new String[] {"a.dat", "b.dat", "test_cache.dat", "audio_cache.dat", "old_cache.dat"}) {
			AudioCacheService.registerCache(name, null);
		}
	}

	/**
	 * startService only queues the intent in the shadow application. pump then delivers it to the
	 * one instance Host holds and runs the main looper, so the service returned here is the one
	 * that handled the intent.
	 */
	private AudioCacheService start(String action, String uri) {
		host.app.startService(new Intent(action, null, host.app, AudioCacheService.class)
				.putExtra(Extras.FROM_URI, uri));
		host.pump();
		return host.service(AudioCacheService.class);
	}

	private String download(String url) {
		start(Actions.DOWNLOAD, url);
		return host.await(CACHE + "DOWNLOADED").getStringExtra(Extras.TO_PATH);
	}

	@Test
	public void downloadsToTheCacheThenAnswersAlreadyInCache() throws Exception {
		// A delay of 0 sends the body with no pauses between chunks.
		String url = host.serve("/one.mp3", "audio/mpeg", audio, 0);
		String path = download(url);
		AudioCacheService service = host.service(AudioCacheService.class);
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertEquals(path, service.getItemPath(url));
		assertEquals(CacheState.DOWNLOADED, service.getItem(url).state);
		assertTrue(service.isItemDownloaded(url));

		// A second DOWNLOAD of a URL that is already cached answers with the same path, and
		// foreground mode is expected to have ended.
		start(Actions.DOWNLOAD, url);
		assertEquals(path, host.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(Extras.TO_PATH));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void refusesAWebPageAndCancelsARunningDownload() throws Exception {
		// The body is a web page served under an .mp3 path with an HTML type. The service is
		// expected to reject it and leave no file behind.
		String page = host.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes(), 0);
		AudioCacheService service = start(Actions.DOWNLOAD, page);
		host.await(CACHE + "ERROR");
		assertEquals(CacheState.ERROR, service.getItem(page).state);
		assertFalse(new File(service.getItemPath(page)).exists());

		// 6400 bytes go out as 100 chunks with 30 ms between them, about three seconds. The
		// download is still running when DOWNLOADING arrives, so cancelDownload can stop it within
		// the await deadline.
		String slow = host.serve("/slow.mp3", "audio/mpeg", new byte[64 * 100], 30);
		start(Actions.DOWNLOAD, slow);
		host.await(CACHE + "DOWNLOADING");
		service.cancelDownload(slow);
		host.await(DOWNLOADER + "CANCELLED");
		assertEquals(CacheState.CANCELLED, service.getItem(slow).state);
		assertFalse(new File(service.getItemPath(slow)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = host.serve("/one.mp3", "audio/mpeg", audio, 0);
		String path = download(url);
		AudioCacheService service = start(Actions.DELETE, url);
		assertEquals(path, host.await(CACHE + "DELETED").getStringExtra(Extras.TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.isItemDownloaded(url));
	}

	@Test
	public void savedCacheLoadsBackInANewServiceInstance() throws Exception {
		String url = host.serve("/one.mp3", "audio/mpeg", audio, 0);
		String path = download(url);
		// SAVE_CACHE takes its target file from FILENAME. Destroying the service removes it from
		// Host's map, so the next host.service call builds a fresh instance.
		host.app.startService(new Intent(Actions.SAVE_CACHE, null, host.app, AudioCacheService.class)
				.putExtra(Extras.FILENAME, "test_cache.dat"));
		host.await(CACHE + "SAVED");
		host.destroy(AudioCacheService.class);
		AudioCacheService.registerCache("test_cache.dat", null);

		AudioCacheService service = host.service(AudioCacheService.class);
		assertFalse(service.hasItem(url));
		// A URL downloaded before switchFile must still be known after the saved file loads,
		// alongside the entries that the file brings back.
		String before = host.serve("/two.mp3", "audio/mpeg", audio, 0);
		download(before);
		service.switchFile("test_cache.dat");
		host.await(CACHE + "LOADED");
		CacheItem item = service.getItem(url);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.finished);
		assertEquals(path, item.path);
		assertTrue(service.isItemDownloaded(before));
	}

	@Test
	public void mergesAnOldCacheFileOnceAndDeletesIt() throws Exception {
		// The old cache file is written directly through AudioCacheMap and holds one finished,
		// downloaded entry.
		AudioCacheMap old = new AudioCacheMap();
		old.setPath("http://example.invalid/old.mp3", "/data/old.mp3");
		old.setFinished("http://example.invalid/old.mp3", true);
		old.setState("http://example.invalid/old.mp3", CacheState.DOWNLOADED);
		old.save(host.app, "old_cache.dat", null);

		AudioCacheService service = host.service(AudioCacheService.class);
		// No test saves audio_cache.dat, and the test expects loading it to answer ERROR.
		service.switchFile("audio_cache.dat");
		host.await(CACHE + "ERROR");
		service.mergeAndDeleteFile("old_cache.dat");
		assertEquals("old_cache.dat", host.await(CACHE + "LOADED").getStringExtra(Extras.FILENAME));
		assertEquals("/data/old.mp3", service.getItemPath("http://example.invalid/old.mp3"));
		assertTrue(service.isItemDownloaded("http://example.invalid/old.mp3"));
		// The old file is deleted after LOADED is sent. The test therefore polls up to 200 times,
		// 10 ms apart and pumping each time, for about two seconds.
		File file = host.app.getFileStreamPath("old_cache.dat");
		for (int i = 0; i < 200 && file.exists(); i++) {
			Thread.sleep(10);
			host.pump();
		}
		assertFalse(file.exists());

		// The file is gone by now, so a second merge is expected to start no service.
		service.mergeAndDeleteFile("old_cache.dat");
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
		// 1920 bytes in 30 chunks at 30 ms each take about 0.9 seconds, which is long enough to
		// switch to b.dat in the middle of the download.
		String slow = host.serve("/slow.mp3", "audio/mpeg", new byte[64 * 30], 30);
		AudioCacheService service = host.service(AudioCacheService.class);
		service.switchFile("a.dat");
		start(Actions.DOWNLOAD, slow);
		host.await(CACHE + "DOWNLOADING");
		service.switchFile("b.dat");
		host.await(CACHE + "SAVED");

		// The updater's SAVED broadcast carries in PATH the same file path that the cache's
		// DOWNLOADED broadcast gives. a.dat, read back from disk, holds that path as downloaded.
		Intent saved = host.await(UPDATER_SAVED);
		String path = saved.getStringExtra(Extras.PATH);
		assertEquals(path, host.await(CACHE + "DOWNLOADED").getStringExtra(Extras.TO_PATH));
		AudioCacheMap map = new AudioCacheMap();
		map.load(host.app, "a.dat", null);
		assertEquals(CacheState.DOWNLOADED, map.getState(slow));
		assertTrue(map.isDownloaded(slow));
		assertEquals(path, map.getPath(slow));
		assertTrue(new File(path).exists());
	}

	@Test
	public void onlyOneSaveOrLoadPerFileRunsAndEachOutcomeClearsIt() {
		AudioCacheService service = host.service(AudioCacheService.class);
		Intent save = new Intent(Actions.SAVE_CACHE).putExtra(Extras.FILENAME, "test_cache.dat");
		service.onStartCommand(save, 0, 1);
		// A second save of the same file while the first is still pending queues no second saver.
		service.onStartCommand(save, 0, 2);
		Intent saver = shadowOf(host.app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
		assertNull(shadowOf(host.app).getNextStartedService());
		// Resending the queued intent lets Host run the saver. After its SAVED broadcast, a new
		// save for the file is accepted again.
		host.app.startService(saver);
		host.await(CACHE + "SAVED");
		service.onStartCommand(save, 0, 3);
		assertNotNull(shadowOf(host.app).getNextStartedService());

		service.switchFile("b.dat");
		Intent load = new Intent(Actions.LOAD_CACHE);
		service.onStartCommand(load, 0, 4);
		Intent loader = shadowOf(host.app).getNextStartedService();
		assertEquals(AudioCacheLoader.class.getName(), loader.getComponent().getClassName());
		assertNull(shadowOf(host.app).getNextStartedService());
		host.app.startService(loader);
		// An ERROR outcome from the loader also clears the pending load, so the next LOAD_CACHE
		// queues another start.
		host.await(CACHE + "ERROR");
		service.onStartCommand(load, 0, 5);
		assertNotNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void foregroundEndsWhenTheLastActiveDownloadEnds() throws Exception {
		String fast = host.serve("/fast.mp3", "audio/mpeg", audio, 0);
		// 1280 bytes in 20 chunks at 30 ms take about 0.6 seconds. The fast download ends first
		// while the slow one keeps the service in the foreground.
		String slow = host.serve("/slow.mp3", "audio/mpeg", new byte[64 * 20], 30);
		AudioCacheService service = start(Actions.DOWNLOAD, fast);
		start(Actions.DOWNLOAD, slow);
		assertEquals(fast, host.await(CACHE + "DOWNLOADED").getStringExtra(Extras.FROM_URI));
		assertFalse(shadowOf(service).isForegroundStopped());
		assertEquals(slow, host.await(CACHE + "DOWNLOADED").getStringExtra(Extras.FROM_URI));
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
