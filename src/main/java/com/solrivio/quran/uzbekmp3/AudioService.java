/*
 * Owns at most one MediaPlayer at a time: play releases the old player, builds a new one for the
 * chosen playlist index and prepares it asynchronously, and onPrepared starts it. Every state
 * change goes through setState, which mirrors the state into the playlist and broadcasts
 * STATE_CHANGED with the DEFAULT category that receivers filter on. A static weak reference to the
 * live instance lets playlist loaders hand in a newer copy of the same playlist, which is swapped
 * in on the main thread. Commands arrive as start intents, while bound screens call the getters
 * and setters directly.
 */
package com.solrivio.quran.uzbekmp3;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the current track of its playlist with MediaPlayer, answers the play, pause, stop, next
 * and previous intents, moves on when a track ends, and tells the screen what it does through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.solrivio.quran.uzbekmp3.audio.action.";
	private static final String BROADCAST = "com.solrivio.quran.uzbekmp3.broadcast.";
	private static final String EXTRA = "com.solrivio.quran.uzbekmp3.extra.";

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance; weak,
	 * so it never keeps a destroyed service alive.
	 */
	private static WeakReference<AudioService> running = new WeakReference<>(null);

	/** Where the next track starts, in milliseconds. */
	public int startPosition;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Off until setAutoPlay turns it on; setPlaylist starts playback at once only when it is set.
	 */
	private boolean autoPlay;
	private LocalBroadcastManager broadcastManager;

	/** A loaded playlist replaces the running service's matching one. */
	public static void onPlaylistLoaded(Playlist playlist) {
		adoptWhenRunning(playlist);
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		adoptWhenRunning(playlist);
	}

	private static void adoptWhenRunning(final Playlist newPlaylist) {
		// Posted to the main looper so the swap runs on the same thread as onStartCommand.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running.get();
				// Empty lists and lists that do not match the one being played are ignored, so an
				// unrelated playlist never replaces it.
				if (service != null && newPlaylist != null && newPlaylist.size() > 0
						&& newPlaylist.matches(service.playlist)) {
					service.adopt(newPlaylist);
				}
			}
		});
	}

	/** Takes the playlist while it keeps the item it is playing. */
	private void adopt(Playlist newPlaylist) {
		if (currentItem != null) {
			// Looks the playing item up with indexOf first and falls back to its URL, so the track
			// keeps its place when other fields differ in the new copy.
			int index = newPlaylist.indexOf(currentItem);
			if (index == -1) {
				index = newPlaylist.indexOfUrl(currentItem.url);
			}
			if (index != -1) {
				newPlaylist.setCurrentIndex(index);
			}
		}
		// The new list takes over the current state, since setState only wrote it into the old
		// one.
		newPlaylist.playbackState = state;
		playlist = newPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		running = new WeakReference<>(this);
	}

	@Override
	public void onDestroy() {
		release();
		if (running.get() == this) {
			running = new WeakReference<>(null);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing, and START_NOT_STICKY is returned either
		// way.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			// Resumes instead of restarting when paused and the request names no track, there is
			// no playlist, or it names the current track; for example index -1 while paused
			// resumes at the paused position.
			if (state == PlaybackState.Paused && (index < 0 || playlist == null || index == playlist.getCurrentIndex())) {
				player.start();
				setState(PlaybackState.Playing);
			} else if (playlist != null) {
				// Otherwise plays the requested track, or the current one when none was requested,
				// with a current index of -1 raised to 0.
				play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
			}
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// advance and previous move the playlist's index themselves and report whether there
			// was a track to go to.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	private void play(int index) {
		// An unplayable index leaves the current player running untouched.
		if (playlist == null || !playlist.isPlayable(index)) {
			return;
		}
		// The old player is released before the new one is made, so only one MediaPlayer exists at
		// a time.
		release();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Asset URLs are relative to the playlist's folder inside the app's assets; an
				// empty folder uses the URL as is.
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + currentItem.url : currentItem.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor can be closed once setDataSource has taken the file descriptor.
				afd.close();
			} else {
				player.setDataSource(currentItem.url);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
			return;
		}
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA + "NOW_PLAYING_TEXT", getCurrentTitle()));
	}

	private void fail() {
		// The message names the track by its title, or its URL when untitled, through
		// R.string.unable_to_play_track.
		String title = getCurrentTitle();
		release();
		setState(PlaybackState.Stopped);
		broadcast(new Intent(BROADCAST + "ERROR")
				.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A start position is used once and reset, so the following track starts at 0.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist decides through advance(COMPLETED) whether another track follows; when it
		// cannot advance the service stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called
		// afterwards.
		return true;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** With autoplay set, the new playlist's current track starts at once. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The current index must be playable; an empty or unplayable list is stored without
		// starting anything.
		if (autoPlay && playlist != null && playlist.isPlayable(playlist.getCurrentIndex())) {
			play(playlist.getCurrentIndex());
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** A track is loaded, playing or paused. */
	public boolean hasTrack() {
		// True from play until release; currentItem alone stays set after a stop.
		return player != null && currentItem != null;
	}

	/** The track's length in milliseconds, or -1 while it is unknown. */
	public int getDuration() {
		// Preparing and Stopped give -1 because the player may not exist or may not be prepared
		// yet.
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	/** The position in the track in milliseconds, or -1 while it is unknown. */
	public int getProgress() {
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	public String getCurrentTitle() {
		if (currentItem == null) {
			return "";
		}
		// Falls back to the URL when a track has no title.
		return currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isActive() {
		return state == PlaybackState.Preparing || state == PlaybackState.Playing;
	}

	public boolean isStreaming() {
		return currentItem != null && currentItem.source.isLive();
	}

	public void seekTo(int position) {
		// Seeks are ignored unless a track is playing or paused; POSITION_CHANGED carries the
		// requested position in milliseconds.
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * Every action is the same prefix plus a verb, and onStartCommand compares with equals, so
	 * senders must use these exact strings.
	 */
	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}
}
