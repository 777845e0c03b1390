/*
 * Tests the background tasks that read a stream's status page and the tags of files and assets.
 * Every callback appends to the one results list, and awaitResults blocks through host.until until
 * the list reaches a count, so each test reads results by arrival order. The stream tests use
 * pages from the host's local server. The tag tests register tags on the shadow metadata retriever
 * before running a task.
 */
package com.solrivio.quran.uzbekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own host and an empty
	 * results list.
	 */
	private final Host host = new Host();
	private final List<Object> results = new ArrayList<>();

	private final StreamInfoTask.DownloadCallback streamCallback = new StreamInfoTask.DownloadCallback() {
		@Override
		public void onInfo(ShoutcastInfo info) {
			results.add(info);
		}

		@Override
		public void onError(String html, int code) {
			results.add(code + ":" + html);
		}
	};

	private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			// A null field would print as "null", so the expected strings below rely on missing
			// tags coming back empty.
			results.add(info == null ? "none" : info.title + "|" + info.artist + "|" + info.album + "|" + info.year + "|" + info.genre);
		}
	};

	@After
	public void tearDown() {
		host.stop();
	}

	private void awaitResults(int count) {
		host.until(() -> results.size() >= count, "no result");
	}

	@Test
	public void streamInfoReadsTheShoutcastStatusLine() throws Exception {
		// The status line is six numbers and then the description. The description itself holds a
		// comma ("Surah, part 2"), so the parser must keep everything after the sixth comma.
		String stream = host.serve("/7.html", "text/html",
				"<html><body>5,1,10,100,7,128,Reciter - Surah, part 2</body></html>".getBytes("UTF-8"), 0);
		// Only /7.html is served, yet the task is given the /stream URL, so the task finds the
		// status page from the stream address.
		new StreamInfoTask(streamCallback).execute(stream.replace("/7.html", "/stream"));
		awaitResults(1);
		ShoutcastInfo info = (ShoutcastInfo) results.get(0);
		assertEquals(5, info.currentListeners);
		assertEquals(1, info.onlineStatus);
		assertEquals(10, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(7, info.totalListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Reciter - Surah, part 2", info.getDescription());
	}

	@Test
	public void streamInfoReportsAnotherPageAndAnUnreachableServer() throws Exception {
		String page = "<html><body>Not a status page</body></html>";
		String stream = host.serve("/7.html", "text/html", page.getBytes("UTF-8"), 0);
		// A page that is not a status line gives two callbacks in order: the error with the page
		// body, then the shared empty info.
		new StreamInfoTask(streamCallback).execute(stream);
		awaitResults(2);
		assertEquals(StreamInfoTask.ERROR_NOT_STATUS + ":" + page, results.get(0));
		assertSame(ShoutcastInfo.none(), results.get(1));

		int port;
		// Binding to port 0 picks a free port. Closing the socket leaves nothing listening there,
		// so the connection fails and the error carries a null body.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		new StreamInfoTask(streamCallback).execute("http://127.0.0.1:" + port + "/stream");
		awaitResults(4);
		assertEquals(StreamInfoTask.ERROR_UNREACHABLE + ":null", results.get(2));
		assertSame(ShoutcastInfo.none(), results.get(3));
	}

	@Test
	public void statusLinesThatAreShortOrNotNumericAreRefused() {
		// Six fields with no description are refused. A seventh field that is present but empty is
		// accepted and gives an empty description.
		assertNull(StreamInfoTask.parse("5,1,10,100,7,128"));
		assertNull(StreamInfoTask.parse("5,1,ten,100,7,128,Song"));
		assertNull(StreamInfoTask.parse(""));
		assertEquals("", StreamInfoTask.parse("0,0,0,0,0,0,").getDescription());
	}

	@Test
	public void fileAndAssetTasksDeliverTheTags() throws Exception {
		String path = "/sdcard/lesson.mp3";
		// Tags are keyed by the DataSource for the path, so FileInfoTask must open that exact
		// path.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_TITLE, "Lesson");
		new FileInfoTask(tagCallback).execute(path);
		awaitResults(1);
		assertEquals("Lesson|Reader||2020|", results.get(0));
		// No tags are registered for this path, so the callback gets null.
		new FileInfoTask(tagCallback).execute("/sdcard/untagged.mp3");
		awaitResults(2);
		assertEquals("none", results.get(1));

		// The asset task is given an AssetFileDescriptor, and its tags are keyed by the matching
		// asset DataSource.
		DataSource asset = Host.assetSource(host.app, "audio/track1.wav");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Recitation");
		new AssetInfoTask(tagCallback).execute(host.app.getAssets().openFd("audio/track1.wav"));
		awaitResults(3);
		assertEquals("||Samples||Recitation", results.get(2));
		// Nothing is registered for track2, so it reports no tags.
		new AssetInfoTask(tagCallback).execute(host.app.getAssets().openFd("audio/track2.wav"));
		awaitResults(4);
		assertEquals("none", results.get(3));
	}
}
