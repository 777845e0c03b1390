/*
 * Runs every test once per player screen listed in screens(). Each screen is launched with the
 * intent the start screen would send, against a live AudioService from Host and a media player
 * shadow that reports every source as two seconds long. Tests drive the screen by clicks, menu
 * items and context items, then wait on the STATE_CHANGED broadcasts the Host records, so views
 * are read only after the service reaches the awaited state. Several tests put another playlist on
 * the service and relaunch the screen, to see how it treats a playlist that is or is not its own.
 */
package com.solrivio.quran.uzbekmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Every job of every built screen, each screen opened from the start screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Broadcast action the Host is told to record; awaitState scans these broadcasts for the STATE
	 * extra.
	 */
	private static final String STATE_CHANGED = "com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED";

	/** Each screen, with the id of the playlist it builds. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Object[][] screens() {
		// A screen's playlist id is either its class's full name or its simple name with a
		// playlist_N suffix. Tests that build their own playlist reuse this id so the screen shows
		// it as its own.
		return new Object[][] {
			{Audioplayer_1591391817_a7ca54ca67.class, Audioplayer_1591391817_a7ca54ca67.class.getName()},
			{Audioplayer_1591392002_cdeef328b9.class, "Audioplayer_1591392002_cdeef328b9/playlist_2"},
			{Audioplayer_1591392066_dbdf2194ae.class, "Audioplayer_1591392066_dbdf2194ae/playlist_3"},
			{Audioplayer_1591392072_e812ada1f4.class, Audioplayer_1591392072_e812ada1f4.class.getName()},
			{Audioplayer_1591392075_6f426f5e0a.class, "Audioplayer_1591392075_6f426f5e0a/playlist_5"},
			{Audioplayer_1591392078_ad62e45ea1.class, Audioplayer_1591392078_ad62e45ea1.class.getName()},
			{Audioplayer_1591392082_9ba7363049.class, "Audioplayer_1591392082_9ba7363049/playlist_7"},
			{Audioplayer_1591392087_f96e4bd0bb.class, Audioplayer_1591392087_f96e4bd0bb.class.getName()},
			{Audioplayer_1591392094_f6a3e9095e.class, Audioplayer_1591392094_f6a3e9095e.class.getName()},
			{Audioplayer_1591392097_cfdb1be2cb.class, Audioplayer_1591392097_cfdb1be2cb.class.getName()},
			{Audioplayer_1591392101_0dc5c57011.class, Audioplayer_1591392101_0dc5c57011.class.getName()},
			{Audioplayer_1591392106_31b2c2cb3b.class, Audioplayer_1591392106_31b2c2cb3b.class.getName()},
			{Audioplayer_1591392110_1a0a44c003.class, "Audioplayer_1591392110_1a0a44c003/playlist_13"},
			{Audioplayer_1591392115_88d7611fb8.class, Audioplayer_1591392115_88d7611fb8.class.getName()},
			{Audioplayer_1591392118_1a64f6fc46.class, Audioplayer_1591392118_1a64f6fc46.class.getName()},
			{Audioplayer_1591392122_045dbc3548.class, "Audioplayer_1591392122_045dbc3548/playlist_16"},
			{Audioplayer_1591392125_a883e1b725.class, "Audioplayer_1591392125_a883e1b725/playlist_17"},
			{Audioplayer_1591392130_3d15537267.class, Audioplayer_1591392130_3d15537267.class.getName()},
			{Audioplayer_1591392134_225546bcf8.class, "Audioplayer_1591392134_225546bcf8/playlist_19"},
			{Audioplayer_1591392138_62d98e3952.class, Audioplayer_1591392138_62d98e3952.class.getName()},
			{Audioplayer_1591392144_605c0eb677.class, "Audioplayer_1591392144_605c0eb677/playlist_21"},
			{Audioplayer_1591392148_acadbc7cf3.class, Audioplayer_1591392148_acadbc7cf3.class.getName()},
			{Audioplayer_1591392152_7ca73144b7.class, Audioplayer_1591392152_7ca73144b7.class.getName()},
			{Audioplayer_1591392161_5b60be2356.class, Audioplayer_1591392161_5b60be2356.class.getName()},
			{Audioplayer_1591392174_6c9a2bac4f.class, Audioplayer_1591392174_6c9a2bac4f.class.getName()},
			{Audioplayer_1591392180_1f8edddf98.class, Audioplayer_1591392180_1f8edddf98.class.getName()},
			{Audioplayer_1591392185_82aad6d6b9.class, Audioplayer_1591392185_82aad6d6b9.class.getName()},
			{Audioplayer_1591392189_22c0fd1ac2.class, Audioplayer_1591392189_22c0fd1ac2.class.getName()},
			{Audioplayer_1591392194_aba1281fea.class, "Audioplayer_1591392194_aba1281fea/playlist_29"},
			{Audioplayer_1591392199_9ecc2b31b6.class, "Audioplayer_1591392199_9ecc2b31b6/playlist_30"},
		};
	}

	private final Host host = new Host(STATE_CHANGED);
	private final Class<? extends AndromoActivity> screenClass;
	private final String playlistId;
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity screen;
	private AudioService service;

	public ScreenTest(Class<? extends AndromoActivity> screenClass, String playlistId) {
		this.screenClass = screenClass;
		this.playlistId = playlistId;
	}

	@Before
	public void setUp() {
		// Every media source reports a length of 2000 ms, which is why the total time reads 0:02
		// and a track ends within 2100 ms of idling.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		service = host.service(AudioService.class);
		launch();
	}

	private void launch() {
		// setup() takes the activity through create, start and resume, and host.pump() follows, as
		// it does after each tap, before any view is read.
		controller = Robolectric.buildActivity(screenClass, host.openFromStart(screenClass)).setup();
		screen = controller.get();
		host.pump();
	}

	@After
	public void tearDown() {
		// Takes the screen down before stopping the Host, the reverse of setUp.
		controller.pause().stop().destroy();
		host.stop();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this only
	 * works for rows currently bound.
	 */
	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Waits until some recorded broadcast carries the wanted state, then clears the list so the
	 * next wait cannot match a state left over from an earlier step.
	 */
	private void awaitState(String state) {
		host.until(() -> host.broadcasts.stream().anyMatch(b -> state.equals(b.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE"))), state);
		host.broadcasts.clear();
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	/**
	 * Row positions count from 0 while track titles count from 1, so row 1 plays "Sample track 2".
	 */
	private void playRow(int position) {
		row(position).performClick();
		awaitState("Playing");
	}

	@Test
	public void startShowsThePlaylistAndNoTrack() {
		assertEquals(host.title(screenClass), screen.getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Sample track 2", ((TextView) row(1).findViewById(R.id.title)).getText());
		assertEquals("A two-second tone at 659 Hz", ((TextView) row(2).findViewById(R.id.description)).getText());
		// Before anything plays, the title reads "no track" and only the play button shows; the
		// options menu has share but no refresh item.
		assertEquals("no track", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		playRow(1);
		assertEquals("Sample track 2", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.now_playing).getVisibility());
		// Idling the main looper for 1000 ms advances the shadow player, so the current time reads
		// 0:01. After recreate, the new screen must pick up that position for both the seek bar
		// and the label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("0:01", text(R.id.time_current));
		controller.recreate();
		screen = controller.get();
		host.pump();
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void aLaunchWithAnAutoPlayTrackPlaysItOnceAndARotationDoesNotRestartIt() {
		// The default launch from setUp is torn down so that only this launch, carrying
		// AutoPlayTrack 1, can start playback.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(screenClass, host.openFromStart(screenClass).putExtra("AutoPlayTrack", 1)).setup();
		screen = controller.get();
		host.pump();
		awaitState("Playing");
		assertEquals("Sample track 2", service.getCurrentTitle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		controller.recreate();
		screen = controller.get();
		host.pump();
		// After 1 s of play, a progress of at least 1000 ms following recreate shows that the new
		// screen did not start the track over.
		assertTrue(service.getProgress() >= 1000);
	}

	@Test
	public void pausePlayAndStopFromTheMenu() {
		playRow(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		tap(R.id.pause);
		awaitState("Paused");
		assertTrue(shown(R.id.play));
		controller.recreate();
		screen = controller.get();
		host.pump();
		// A paused position survives recreate just as a playing one does.
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 1000);
		assertEquals("0:01", text(R.id.time_current));
		tap(R.id.play);
		awaitState("Playing");
		assertTrue(shown(R.id.pause));
		shadowOf(screen).clickMenuItem(R.id.stop);
		awaitState("Stopped");
		assertTrue(shown(R.id.play));
		// Stopping clears the title and resets the time to 0:00, and 600 ms later the current time
		// is still showing.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(shown(R.id.time_current));
	}

	private Playlist otherPlaylist() {
		// Built from another screen's resource arrays under the id "other", which matches none of
		// the playlist ids in screens().
		return new Playlist.PlaylistExpander("other", "Other").withResources(host.app,
				R.array.Audioplayer_1591392144_605c0eb677_track_files,
				R.array.Audioplayer_1591392144_605c0eb677_track_titles,
				R.array.Audioplayer_1591392144_605c0eb677_track_descriptions,
				R.array.Audioplayer_1591392144_605c0eb677_track_types).build();
	}

	@Test
	public void nextAndPreviousWithAndWithoutTheService() {
		// With the service holding a different playlist and nothing playing, the taps move only
		// the screen's own marker. From no track, two nexts reach row 1 and one previous returns
		// to row 0, while the service stays Stopped at index -1.
		service.setPlaylist(otherPlaylist());
		tap(R.id.next);
		tap(R.id.next);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(-1, service.getPlaylist().getCurrentIndex());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.now_playing).getVisibility());
		tap(R.id.prev);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.now_playing).getVisibility());

		// Once the screen's own track plays, next and previous go through the service, and each
		// one restarts playback.
		playRow(0);
		tap(R.id.next);
		awaitState("Playing");
		assertEquals("Sample track 2", text(R.id.track_title));
		tap(R.id.prev);
		awaitState("Playing");
		assertEquals("Sample track 1", service.getCurrentTitle());
	}

	@Test
	public void seekBarSeeksTheTrack() {
		playRow(0);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts as a drag to 1500 ms; the bound of 1600
		// allows for a little play after the seek. 1500 ms reads as 0:01 because the label shows
		// whole seconds and drops the remainder.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.pump();
		assertTrue(service.getProgress() >= 1500 && service.getProgress() < 1600);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndMenuAreKept() {
		// The repeat button steps from off to one track to all tracks, with a toast for each step,
		// and both modes reach the service when a row plays.
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		playRow(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// A fresh launch of the same screen must restore both modes before the next play.
		controller.pause().stop().destroy();
		launch();
		playRow(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// Turning both modes off from the menu puts the repeat button back at the start of its
		// cycle, so one tap selects the current song again.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void atATracksEndTheNextOnePlays() {
		// Under repeat all, the last row (index 2) ends after its 2000 ms and playback wraps to
		// the first track; idling for 2100 ms passes that end.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		playRow(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		awaitState("Playing");
		assertEquals("Sample track 1", text(R.id.track_title));
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		// With nothing playing, the share text names the app instead of a track.
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Quran Uzbek MP3", send.getStringExtra(Intent.EXTRA_TEXT));

		playRow(1);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Sample track 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// A long click opens the row's context menu, which shares that row's track (row 2) rather
		// than the one playing (row 1).
		row(2).performLongClick();
		clickContextItem("Share");
		assertEquals("Listening to Sample track 3", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Finds the item by its shown text in the latest dialog's list and clicks it; an
	 * AssertionError names any title the menu lacks.
	 */
	private void clickContextItem(String title) {
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		android.widget.ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItemAtPosition(i).toString())) {
				shadowOf(items).performItemClick(i);
				host.pump();
				return;
			}
		}
		throw new AssertionError("no " + title);
	}

	@Test
	public void trackInfoShowsTheTagsAndDescription() throws Exception {
		// Tags for the bundled second track are given to the metadata shadow under
		// Host.assetSource for that asset. No album tag is given, so the album heading must stay
		// hidden.
		ShadowMediaMetadataRetriever.addMetadata(Host.assetSource(host.app, "audio/track2.wav"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
		ShadowMediaMetadataRetriever.addMetadata(Host.assetSource(host.app, "audio/track2.wav"),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		ShadowMediaMetadataRetriever.addMetadata(Host.assetSource(host.app, "audio/track2.wav"),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		row(1).performLongClick();
		clickContextItem("Track info");
		// The info dialog comes up only after some delay, and a ProgressDialog must have been
		// shown before it.
		host.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, "no track info");
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.ProgressDialog));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Sample track 2", ((TextView) info.findViewById(R.id.title_text)).getText());
		assertEquals("Reader", ((TextView) info.findViewById(R.id.artist_text)).getText());
		assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText());
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		// One screen shows a file's length from its tags where the others show the description.
		String description = screenClass == Audioplayer_1591392174_6c9a2bac4f.class ? "0:02" : "A two-second tone at 554 Hz";
		assertEquals(description, ((TextView) info.findViewById(R.id.description_text)).getText());
	}

	@Test
	public void trackInfoOfAStreamShowsItsShoutcastStatus() throws Exception {
		// The status page holds comma-separated fields. Reading the expected text against them, 3
		// is the listener count, 9 the peak, 100 the most allowed, 5 the unique listeners, 128 the
		// bitrate, and the last field is the song title.
		String status = host.serve("/7.html", "text/html", "<body>3,1,9,100,5,128,Surah Yasin</body>".getBytes("UTF-8"), 0);
		// The stream URL shares the status page's host with the path /live, and the playlist takes
		// the screen's id so the relaunched screen lists it.
		Playlist live = new Playlist.PlaylistExpander(playlistId, "Live").addTracks(new String[] {status.replace("/7.html", "/live")},
				new String[] {"Radio"}, new String[] {"A live stream"}, new String[] {"stream"}).build();
		// The screen is taken down before the service gets the new playlist, so the relaunch
		// starts with that playlist already in place.
		controller.pause().stop().destroy();
		service.setPlaylist(live);
		launch();
		row(0).performLongClick();
		clickContextItem("Track info");
		host.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog, "no stream info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Radio\n\nSurah Yasin", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMost listeners allowed: 100\nBitrate: 128 kbps",
				((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
		assertEquals("A live stream", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void aPlaylistLoadedByItsOwnManagerIsShownAndSavedAgain() throws Exception {
		Class<?> manager = null;
		// Picks the manager whose action prefix contains this screen's simple name between dots.
		// If more than one matches, the last one wins; if none matches, manager stays null.
		for (Object each : PlaylistManagerTest.managers()) {
			if (((String) PlaylistManagerTest.call((Class<?>) each, "getActionPrefix")).contains("." + screenClass.getSimpleName() + ".")) {
				manager = (Class<?>) each;
			}
		}
		String file = screenClass.getSimpleName() + "_playlist.json";
		// A one-track playlist under the screen's own id is saved to a file named after the
		// screen, and the manager is then told to LOAD that file.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(playlistId, "Saved").addTracks(new String[] {"track3.wav"},
				new String[] {"Saved track"}, new String[] {""}, new String[] {"asset"}).build()).save(host.app, file);
		host.app.startService(new Intent(PlaylistManagerTest.call(manager, "getActionPrefix") + "action.LOAD", null, host.app, manager)
				.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", file));
		// The copy is needed because a lambda can only read effectively final locals, and manager
		// is assigned inside the loop.
		Class<?> own = manager;
		// Waits until the manager reports SAVED; by then the screen must show the single loaded
		// track.
		host.until(() -> {
			try {
				return PlaylistStatus.SAVED == PlaylistManagerTest.call(own, "readStatus", host.app);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, "the screen did not have its manager save the loaded playlist");
		assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Saved track", ((TextView) row(0).findViewById(R.id.title)).getText());
	}

	@Test
	public void goToCurrentTrackAndRotation() {
		// With no current track, the menu item only shows a toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		playRow(2);
		Bundle state = new Bundle();
		// The saved state holds the status text and two false flags. The recreated screen must
		// restore the playing track, the pause button and all three rows.
		controller.saveInstanceState(state);
		assertEquals("Sample track 3", state.getString("StatusText"));
		assertFalse(state.getBoolean("PlaylistIsExpandable"));
		assertFalse(state.getBoolean("ShowingTrackInfo"));
		controller.recreate();
		screen = controller.get();
		host.pump();
		assertEquals("Sample track 3", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void anotherPlaylistOnTheServiceLeavesTheControlsIdle() {
		Playlist other = otherPlaylist();
		// A different playlist playing on the service leaves this screen showing play and no
		// track. The play button then starts the screen's own playlist, showing "Sample track 1".
		service.setPlaylist(other);
		host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
				.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", 1));
		awaitState("Playing");
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertEquals("no track", text(R.id.track_title));
		tap(R.id.play);
		awaitState("Playing");
		assertTrue(shown(R.id.pause));
		assertEquals("Sample track 1", text(R.id.track_title));
	}

	@Test
	public void shareTextNamesTagsAndTheUrlOfNamedTracks() {
		// Two remote tracks under the screen's id: the first has a title, and is then given an
		// album and year; the second has an empty title.
		Playlist remote = new Playlist.PlaylistExpander(playlistId, "Remote")
				.addTracks(new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"}, new String[] {"Lesson", ""},
						new String[] {"", ""}, new String[] {"file", "file"}).build();
		remote.getItem(0).album = "Course";
		remote.getItem(0).year = "2020";
		controller.pause().stop().destroy();
		service.setPlaylist(remote);
		launch();
		row(0).performLongClick();
		clickContextItem("Share");
		// A titled track is shared as its title, then album and year in parentheses, then its URL;
		// an untitled one is shared as the URL alone.
		assertEquals("Listening to Lesson (Course, 2020) http://127.0.0.1/a.mp3",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		row(1).performLongClick();
		clickContextItem("Share");
		assertEquals("Listening to http://127.0.0.1/b.mp3",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
