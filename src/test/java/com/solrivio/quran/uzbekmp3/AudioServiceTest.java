/*
 * Drives AudioService through start intents that carry a track index and follows playback through
 * STATE_CHANGED broadcasts, whose STATE extra moves from Preparing to Playing, Paused or Stopped.
 * The playlist comes from one player's resource arrays. The shadow media player gives every source
 * the same length, so tests can run the main looper past a track's end.
 */
package com.solrivio.quran.uzbekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String BROADCAST = "com.solrivio.quran.uzbekmp3.broadcast.";
	private static final String EXTRA = "com.solrivio.quran.uzbekmp3.extra.";

	private final Host host = new Host(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
			BROADCAST + "POSITION_CHANGED", BROADCAST + "ERROR");
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// The host's part: the shadow player is told how long each source plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The service exists before its playlist is set, so every intent below acts on this
		// playlist.
		service = host.service(AudioService.class);
		playlist = new Playlist.PlaylistExpander(host.app).withResources(host.app,
				R.array.Audioplayer_1591392144_605c0eb677_track_files,
				R.array.Audioplayer_1591392144_605c0eb677_track_titles,
				R.array.Audioplayer_1591392144_605c0eb677_track_descriptions,
				R.array.Audioplayer_1591392144_605c0eb677_track_types).build();
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * The index goes with every action; pause, stop, next and previous pass -1.
	 */
	private void send(String action, int index) {
		host.app.startService(new Intent(action, null, host.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
	}

	private String nextState() {
		return host.await(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE");
	}

	/**
	 * A newly started track reports Preparing and then Playing. Consuming both leaves only later
	 * broadcasts for the test to await.
	 */
	private void playAndWait(int index) {
		send(service.getPlayAction(), index);
		assertEquals("Preparing", nextState());
		assertEquals("Playing", nextState());
	}

	@Test
	public void playsPausesResumesAndStops() {
		send(service.getPlayAction(), 1);
		assertEquals("Preparing", nextState());
		assertEquals("Sample track 2", host.await(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertEquals("Playing", nextState());
		assertTrue(service.isPlaying());
		// 2000 is the length that setUp's media info provider gives every source.
		assertEquals(2000, service.getDuration());
		assertEquals(1, playlist.getCurrentIndex());

		send(service.getPauseAction(), -1);
		assertEquals("Paused", nextState());
		// Playing the same index after a pause resumes it: the next state is Playing, with no
		// Preparing first.
		send(service.getPlayAction(), 1);
		assertEquals("Playing", nextState());
		send(service.getStopAction(), -1);
		assertEquals("Stopped", nextState());
		// After stop, the service reports a progress of -1.
		assertEquals(-1, service.getProgress());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		playAndWait(0);
		send(service.getNextAction(), -1);
		assertEquals("Preparing", nextState());
		assertEquals("Playing", nextState());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Sample track 2", service.getCurrentTitle());
		send(service.getPreviousAction(), -1);
		assertEquals("Preparing", nextState());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void seeksWithinTheTrack() {
		playAndWait(0);
		service.seekTo(1500);
		assertEquals(1500, host.await(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
		// The 100 ms window allows for playback moving on between the seek and the check.
		assertTrue(service.getProgress() >= 1500 && service.getProgress() < 1600);
	}

	@Test
	public void aTrackThatEndsMovesOnAsTheRepeatModeSays() {
		// Index 2 is the last of the three tracks. Idling the main looper for 2100 ms passes its
		// 2000 ms end, and with the default repeat mode playback stops.
		playAndWait(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("Stopped", nextState());

		// With ALL_TRACKS, playback wraps from the last track back to index 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playAndWait(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("Preparing", nextState());
		assertEquals(0, playlist.getCurrentIndex());

		// The wrapped track reaches Playing, ends after 2000 ms, and ONE_TRACK then prepares index
		// 0 again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		assertEquals("Playing", nextState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("Preparing", nextState());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void aSourceThePlayerCannotOpenSendsAnError() {
		String url = "http://127.0.0.1:9/missing.mp3";
		// The shadow player throws this IOException when it is given that URL. The service is
		// expected to name the track's title in its error and to stop.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
		Playlist remote = new Playlist.PlaylistExpander("remote", "Remote").addTracks(new String[] {url},
				new String[] {"Missing"}, new String[] {""}, new String[] {Playlist.TYPE_FILE}).build();
		service.setPlaylist(remote);
		send(service.getPlayAction(), 0);
		assertEquals("Unable to play Missing", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}
}
