/*
 * Unit tests for Playlist navigation, shuffling, comparison and the cancellable expander, each run
 * on small playlists built by a shared helper. The navigation tests walk the current index past
 * both ends under each repeat mode: only ALL_TRACKS wraps around, and ONE_TRACK replays only when
 * a track completes.
 */
package com.solrivio.quran.uzbekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solrivio.quran.uzbekmp3.Playlist.AdvanceReason;
import com.solrivio.quran.uzbekmp3.Playlist.RepeatMode;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class PlaylistTest {

	static Playlist playlist(String id, int size) {
		String[] urls = new String[size];
		String[] titles = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			urls[i] = "http://127.0.0.1/" + i + ".mp3";
			titles[i] = "Track " + i;
			types[i] = Playlist.TYPE_FILE;
		}
		return new Playlist.PlaylistExpander(id, "Title").addTracks(urls, titles, new String[0], types).build();
	}

	@Test
	public void advanceAtTheEndFollowsTheRepeatMode() {
		Playlist playlist = playlist("p", 3);
		playlist.setCurrentIndex(2);
		// At the last of three tracks under the starting repeat mode, neither a completed track
		// nor a manual skip moves on, and the index stays at 2.
		assertFalse(playlist.advance(AdvanceReason.COMPLETED));
		assertFalse(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		// ONE_TRACK replays index 2 when the track completes, but a manual skip still cannot pass
		// the end.
		playlist.repeatMode = RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.advance(AdvanceReason.MANUAL));

		// ALL_TRACKS wraps from 2 to 0, and a manual advance then goes on to 1.
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(AdvanceReason.COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void previousAtTheStartFollowsTheRepeatMode() {
		Playlist playlist = playlist("p", 3);
		// A new playlist has no current track, so the first previous() lands on index 0; from 0 it
		// returns false.
		assertTrue(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		playlist.repeatMode = RepeatMode.ONE_TRACK;
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnce() {
		Playlist playlist = playlist("p", 20);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// Advancing until false visits the shuffled order once, and HashSet.add returns false on a
		// repeat, so any duplicate index fails. With 20 tracks, the chance that a shuffle keeps
		// the sequential order is 1 in 20!, so the last check almost never fails by chance.
		Set<Integer> played = new HashSet<>();
		StringBuilder order = new StringBuilder();
		while (playlist.advance(AdvanceReason.MANUAL)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
			order.append(playlist.getCurrentIndex()).append(',');
		}
		assertEquals(20, played.size());
		assertNotEquals("0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,", order.toString());
	}

	@Test
	public void matchesByIdAndComparesTracks() {
		Playlist a = playlist("p", 3);
		Playlist b = playlist("p", 2);
		// matches goes by id alone, so playlists "p" of 3 and 2 tracks match while isSameTracks
		// and isEqual see the different tracks; a fresh 3-track "p" playlist is equal.
		assertTrue(a.matches(b));
		assertFalse(a.isSameTracks(b));
		assertFalse(a.isEqual(b));
		assertTrue(a.isEqual(playlist("p", 3)));
		assertFalse(a.matches(playlist("q", 3)));
		assertFalse(a.matches(null));
		// The helper builds equal tracks at equal positions, so b's second item is found at index
		// 1 of a.
		assertEquals(1, a.indexOf(b.getItem(1)));
		assertEquals(2, a.indexOfUrl("http://127.0.0.1/2.mp3"));
	}

	@Test
	public void aCancelledExpanderAddsNoMoreTracks() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
		// Cancelling before addTracks makes the expander skip every track, yet build still returns
		// an empty playlist rather than null.
		expander.cancel();
		Playlist playlist = expander.addTracks(new String[] {"a.wav", "b.wav"}, new String[0], new String[0],
				new String[] {Playlist.TYPE_ASSET, Playlist.TYPE_ASSET}).build();
		assertEquals(0, playlist.size());
		assertTrue(expander.isCancelled());
	}
}
