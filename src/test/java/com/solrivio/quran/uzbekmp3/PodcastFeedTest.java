/*
 * Checks that a podcast entry in a playlist is expanded by fetching its RSS feed from a local Host
 * and turning each feed item into a track. It also checks that a feed which cannot be fetched
 * makes build return null.
 */
package com.solrivio.quran.uzbekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastFeedTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void aPodcastFeedExpandsIntoItsEpisodes() throws Exception {
		String feed = "<rss><channel><title>Lessons</title>"
				+ "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\"/></item>"
				+ "<item><title>Two</title><description>Second</description><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
				+ "</channel></rss>";
		String url = host.serve("/feed.xml", "application/rss+xml", feed.getBytes("UTF-8"), 0);
		// The bundled asset keeps index 0 and the two feed items follow in feed order, giving 3
		// tracks. Each episode takes its title and description from its item, its URL from the
		// enclosure and its album from the channel title.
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

		// A path the server does not serve makes the only entry fail, and build then returns null
		// instead of a playlist.
		assertNull(new Playlist.PlaylistExpander("p", "P").addTracks(new String[] {url.replace("feed.xml", "none.xml")},
				new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"}).build());
	}
}
