/*
 * Runs an audio player screen that shows a playlist, drives playback through a bound AudioService
 * and reflects that service's state in a seek bar, play and pause buttons, time labels and a title
 * line. The playlist is either built at once from resource arrays or requested from a playlist
 * manager service, whose LOADED, EXPANDED and ERROR broadcasts are merged back into the activity's
 * playlist and the service's playlist. Shuffle and repeat modes are saved to shared preferences
 * and applied to both the local playlist and the service's playlist. Long-pressing a track opens a
 * context menu whose group id picks an action: setting a ringtone through a permission flow,
 * sharing, a track info dialog, cache downloads or playback commands. onCreate builds the UI and
 * playlist, onStart binds the service and registers the local receivers, and onStop saves, unbinds
 * and unregisters them.
 */
package com.solrivio.quran.uzbekmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control clicks, row clicks and row context menus, so the adapter and every
 * control button call back into this activity.
 */
public class Audioplayer_1591392174_6c9a2bac4f extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;

	/**
	 * Shared by all instances; isParentReachable asks it to check this activity against the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	/**
	 * The trackInfo fields hold the text the track info dialog (id 2) shows. onPrepareDialog reads
	 * them, onSaveInstanceState stores them and onCreate restores them, so an open dialog keeps
	 * its content when the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Context menu group 6 sets it before showDialog(3), and
	 * each fetch callback, cancel or failure clears it. A non-null value is saved in the state
	 * bundle.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask = null;
	/**
	 * Written in the stream info error callback and read inside a runnable posted to the main
	 * thread, hence volatile. isNewHtml returns false for a url equal to this value, so that url
	 * is not fetched again.
	 */
	volatile String lastBadHtml;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist
	 * needs expansion and is carried across recreation.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	/**
	 * Result of Playlist.needsExpansion. It gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to play track 0. onServiceConnected and refreshList consume and reset it.
	 */
	private boolean autoPlayFirst;
	private boolean retainingConfig;
	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	/**
	 * Set when a bind is started and cleared in onStop, so onStart does not bind a second time
	 * before onServiceConnected arrives.
	 */
	private boolean bindRequested;
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Refresh menu item, or null until the options menu exists or when the menu drops the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation that was requested while refreshItem was null.
	 * onCreateOptionsMenu replays it, and the flag is saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
	 * decide whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet set. onCreate fills it from AppInfo.appTheme, and share actions pass it to
	 * AppInfo.appTitle when building fallback text.
	 */
	int listeningFallbackId = -1;

	/**
	 * pendingRequestCode and pendingRingtoneType carry one ringtone request across permission
	 * dialogs and the write-settings screen, with -1 meaning none. The second field receives the
	 * track index chosen in the context menu, not a RingtoneManager type.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Starting tint values. applyToolbarTheme replaces both before the indicators are tinted.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean serviceBound = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Flipped on each blinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created with the activity on the main thread. Fetch callbacks post dialog and toast work
	 * through it because they may not run on that thread.
	 */
	private final Handler handler = new Handler();

	private CacheConnection cacheStatusTask;
	private CacheSyncTask cacheTask;

	private int lastDisplayRotation = -1;
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Track index from the start intent's AutoPlayTrack extra, with -1 meaning none. It is played
	 * once after both the playlist and the service are available.
	 */
	private int autoPlayTrack = -1;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Once bound, this refreshes the controls, reconciles playlists with the service, starts any
	 * pending auto-play and updates the mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceRef, so the result may be null; the code
			// below checks for that before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Brings the seek bar and buttons up to date before the playlist reconciliation below.
			updateSeekBarAndState();
			if(audioService != null) {
				// Restarts the paused-time blink if the service is paused on this screen's
				// playlist.
				if(isPlayingCurrentPlaylist()) {
					if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			// If the service has no playlist or an empty one, it receives this screen's playlist
			// without auto-play. If the service's playlist matches, the activity adopts the
			// service's instance so both share one current index and state. Otherwise a different
			// playlist is playing and is left alone.
			if(playlist != null && audioService != null) {
				Playlist playlistToActivate = audioService.getPlaylist();
				if(playlistToActivate == null || playlistToActivate.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if(playlist.matches(playlistToActivate)) {
					playlist = playlistToActivate;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(playlistToActivate);
					}
				}
				// A specific track request takes precedence over autoPlayFirst. Both are cleared
				// so the auto-play happens only once.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// getShuffleMode and getRepeatMode read the saved preference first, so the indicators
			// show the saved choice.
			updateShuffleIndicator(getShuffleMode());

			updateRepeatIndicator(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference. playTrack relies on this
			// when it rebinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// Points the cache service at the shared cache file name, then passes this activity's
			// own cache file name to mergeAndDeleteFile.
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audioplayer_1591392174_6c9a2bac4f_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Drops the status task reference along with the binding.
			cacheStatusTask = null;
		}
	};

	// blinks the current time while playback is paused
	private Blinker titleBlinker = new Blinker(new Runnable() {
		// Each tick shows or hides the label and flips the flag. Starting from false, the ticks go
		// INVISIBLE, VISIBLE, INVISIBLE, and so on.
		public final void run() {
			if(currentTimeView != null) {
				if(titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Reads the position once a second while playing. It reposts itself only when isPlaying() is
	 * true, so the loop ends on its own at pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int currentPosition = audioService.getProgress();
					// A position of -1 means none is known. The bar receives -1, which a
					// ProgressBar clamps to 0, and the label shows 0:00.
					if(currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Applies the playlist manager's results to this screen. The broadcast carries only the
	 * action, and the playlist itself is read from the manager's static current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is decided before the playlist field is replaced. The playlist is pushed
				// only when the service is bound and either has no playlist or matches the current
				// one, so another playlist that is playing is not overwritten.
				boolean pushPlaylistToService = true;
				if(audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist) == false)) {
					pushPlaylistToService = false;
				}
				// The modes are read before the swap and applied to the loaded playlist, so the
				// user's saved shuffle and repeat choice wins over whatever the file held.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// The merge runs after the field is replaced, so isEqual inside it compares
					// the service playlist with the newly loaded one.
					mergeAndSetPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again here. The EXPANDED branch skips this
					// because expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if(pushPlaylistToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBarAndState();
					if(audioService != null) {
						if(isPlayingCurrentPlaylist()) {
							if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if(titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
			}
			else if("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so it is rebuilt from the resource arrays. The
				// answer comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean pushPlaylistToService = true;
				if(audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().matches(playlist) == false)) {
					pushPlaylistToService = false;
				}
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					mergeAndSetPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(pushPlaylistToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is an enum constant name. A name that PlaylistStatus does not
				// define makes valueOf throw IllegalArgumentException.
				String statusString = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors playback broadcasts into the controls. Each broadcast is dropped unless the service
	 * is playing this screen's playlist, so another player's state never shows here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(isPlayingCurrentPlaylist() == false) {
				return;
			}

			if("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
				intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

				// A missing state extra gives valueOf a null name, which throws
				// NullPointerException.
				switch(AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						// Preparing counts as playing, so the pause button appears while the track
						// buffers. The position resets to 0:00.
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if(seekBar == null) {
							// onStop nulls seekBar, so it is looked up again before being reset.
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is blanked unless it already shows the no_track text.
						if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBarAndState();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the current-track marking follows
				// the service. trackList is assumed set, which onCreate does.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int currentPosition = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			}
			else if("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. A real text is replaced with "" while the
				// service is stopped and the title shows something other than no_track.
				String nowPlayingText = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out the parts that are empty, and appends the
	 * url for named items. For example, title "A" with artist "B" and year "2000" gives "A (B,
	 * 2000)", and album "C" alone gives "A (C)". With no title it uses the url, and a null item
	 * gives "". The text is then wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if(item != null) {
			if(item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				nowPlayingText = item.title;
				if(hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if(hasArtist) {
						nowPlayingText += artist;
						if(hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if(hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if(hasAlbum) {
						nowPlayingText += album;
						if(hasYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if(hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if(item.isNamed()) {
					if(nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.url;
				}
			}
			else if(item.url != null && item.url.length() > 0) {
				nowPlayingText = item.url;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist with the given age limit in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 0
	 * or one day, which is 1000*60*60*24 = 86,400,000 ms.
	 */
	private void loadPlaylist(long maxMillisecondsAge) {
		Intent expandIntent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.action.LOAD", null, this, Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.class);
		expandIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392174_6c9a2bac4f_playlist.json");
		expandIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecondsAge);
		startService(expandIntent);
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when the view is missing, so later comparisons see the
		// intended text.
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button is shown only when playback is on and the service holds this screen's
		// playlist. Exactly one of play and pause stays visible.
		isPlaying = (isPlaying && isPlayingCurrentPlaylist());

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The label is forced visible because the blinker may have stopped it in the hidden phase.
	 * Nothing happens before the label has been looked up.
	 */
	private void stopTitleBlink() {
		if(titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the info fields and opens dialog 2. The work is posted to the main thread because
	 * stream callbacks call this method. The progress dialog 3 is removed first, and the task and
	 * pending item are cleared at once so a cancel no longer finds a task.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					String shoutcastString = "";
					// Stream details are used only for a real result, not the none() value. The
					// stream description goes under the title after a blank line, and status lines
					// for online state, listeners, peak, maximum and bitrate follow, one per line.
					if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.none()) {
						String separator = System.getProperty("line.separator");
						if(shoutcastInfo.getDescription().length() > 0) {
							trackInfoTitle = item.title + separator + separator + shoutcastInfo.getDescription();
						}
						else {
							trackInfoTitle = item.title;
						}
						shoutcastString +=
							getString((shoutcastInfo.onlineStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.totalListeners) + separator +
							getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
							getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastString;
					// A stream item has no artist, album or year here, so those sections are
					// emptied and hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			// SEQUENTIAL and any other mode reset the shuffle icon and use the secondary tint.
			// SHUFFLE only changes the tint to the accent colour.
			switch(shuffleMode) {
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon. The other cases put the plain repeat icon
			// back, so leaving ONE_TRACK restores it. Active modes use the accent tint.
			switch(repeatMode) {
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Before API 23 (M) there is no runtime grant for writing settings, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A device with no telephony manager counts as a phone. Only PHONE_TYPE_NONE counts as not a
	 * phone.
	 */
	private boolean isPhoneDevice() {
		boolean isPhoneDevice = true;
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			isPhoneDevice = false;
		}
		return isPhoneDevice;
	}

	private static boolean isExternalStorageMounted() {
		boolean isExternalStorageMounted = false;
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			isExternalStorageMounted = true;
		}
		return isExternalStorageMounted;
	}

	/**
	 * False whenever the service or the playlist is missing; otherwise it defers to
	 * Playlist.matches.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playingCurrentPlaylist = false;
		if(audioService != null && playlist != null) {
			playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
		}
		return playingCurrentPlaylist;
	}

	private void setTotalTime(String timeDescription) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(timeDescription);
		}
	}

	private void setCurrentTime(String timeDescription) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(timeDescription);
		}
	}

	/**
	 * Marks the track as current, looks the item up through the adapter (adapter position equals
	 * playlist index), then hands the playlist to the service and starts playback with a play
	 * intent. Nothing is sent unless both the item and audioService exist.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem selectedItem = null;
		if(adapter != null) {
			selectedItem = (AudioItem)adapter.getItem(trackIndex);
		}
		if(selectedItem != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", trackIndex);
				// startService keeps the service running beyond the binding's lifetime. The index
				// goes in the TRACK_INDEX extra.
				startService(playIntent);

				// The cached title view is dropped so the next setTrackTitle looks it up again.
				trackTitleView = null;
				// audioService is non-null here, so this branch covers a service that disconnected
				// but is still referenced. It rebinds with the play intent and leaves the UI
				// refresh to onServiceConnected.
				if(serviceBound == false) {
					bindRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBarAndState();
				}
			}
		}
	}

	/**
	 * Installs a new playlist in the service while keeping the service's current track selected.
	 * If the service holds a playlist that differs from this screen's and does not match the new
	 * one, the method returns and leaves the service alone. A null service or null new playlist
	 * makes it do nothing.
	 */
	private void mergeAndSetPlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.reset();
				if(servicePlaylist.isEqual(playlist) == false) {
					if(servicePlaylist.matches(newPlaylist) == false) {
						return;
					}
					// keep the track the service is on selected in the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// is actually on. Otherwise the current item is searched in the new list,
					// first as an item and then by url. Example: the service is on index 4, but
					// that item sits at index 2 in the new list, so indexOf returns 2.
					if(currentIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if(currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// hasIndex rejects -1 and out-of-range values, so a track that is not found
					// leaves the new playlist's own index unchanged.
					if(newPlaylist.hasIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied so saveListState and the rows see the
				// real state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateSeekBarAndState() {
		// The seek bar is looked up on every call because onStop nulls it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			// When the service is playing this screen's playlist, the method enables seeking,
			// shows the position, duration and title, and starts the once-a-second updater if
			// playing. Otherwise it resets everything to a stopped, no_track display.
			if(audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					// Duration is the seek range, so progress values are positions in the same
					// units TimeFormatter formats.
					seekBar.setMax(audioService.getDuration());

					// The service's title is used only when no real title is shown yet: the view
					// is uncached, the text is unset, or it still says no_track.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) == true) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int currentPosition = audioService.getProgress();
					String timeString;
					if(currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeString = TimeFormatter.format(currentPosition);
					}
					else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);

					int duration = audioService.getDuration();
					// An unknown duration of -1 shows as 0:00.
					setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service holds this playlist. The
						// time label follows the drag in either case.
						if(fromUser && audioService != null) {
							if(isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar seekbar) {
					}
					public final void onStopTrackingTouch(SeekBar seekbar) {
					}
				});

				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				// Rows are redrawn so none remain marked as playing.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sets the mode on the activity's playlist and shuffles it. The service's playlist also gets
	 * the mode, but it is reshuffled only when its tracks differ from the activity's, so one
	 * shared playlist is not shuffled twice. The choice is saved under PLAYLIST_MODE with a
	 * synchronous commit, and a non-empty description is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if(audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if(audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if(playlist == null || !audioPlaylist.isSameTracks(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(description != null && description.length() > 0) {
			showToast(description);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, saves it under REPEAT_MODE and shows
	 * the description if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode playlistMode, String description) {
		if(audioService != null) {
			audioService.setRepeatMode(playlistMode);
		}
		if(playlist != null) {
			playlist.repeatMode = playlistMode;
		}
		updateRepeatIndicator(playlistMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if(description != null && description.length() > 0) {
			showToast(description);
		}
	}

	private void startRefreshAnimation() {
		// With the menu item present, its action view is expanded now. Without it, refreshSpinning
		// records the request for onCreateOptionsMenu.
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, matching context menu
	 * groups 1 to 3. pendingRingtoneType holds the track index. The pending state is cleared
	 * whether or not the permission was granted.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display string for messages. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeResId = 0;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeResId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeResId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		return getString(typeResId);
	}

	private void refreshList() {
		if(trackList != null) {
			// The adapter is created on the first call and later only receives the new playlist,
			// so the RecyclerView keeps its adapter.
			if(trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591392174_6c9a2bac4f));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Scroll is restored after each refresh from the position saveListState wrote.
			restoreListScroll();

			// Pending auto-play runs here only when the service is bound; otherwise
			// onServiceConnected handles it. A track plays only when the service reports isActive,
			// or is paused on a different playlist. The request is cleared either way so it is
			// attempted once.
			if(playlist != null && audioService != null) {
				if(autoPlayTrack >= 0) {
					boolean playlistIsCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					if(audioService.isActive() || (audioService.isPaused() && playlistIsCurrentPlaylist == false)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else {
					if(autoPlayFirst) {
						boolean playlistIsCurrentPlaylist = playlist.matches(audioService.getPlaylist());
						if(audioService.isActive() || (audioService.isPaused() && playlistIsCurrentPlaylist == false)) {
							playTrack(0);
						}
					}
					autoPlayFirst = false;
				}
			}
		}
	}

	/**
	 * A fixed preferences file name, separate from the per-activity getPreferences file used for
	 * list scroll.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.solrivio.quran.uzbekmp3.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference is used first. loadSavedShuffleMode defaults to SEQUENTIAL, so the
	 * fallbacks below apply only if no preferences object is returned. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode: the saved preference, defaulting to OFF, then the playlist,
	 * then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Reads the saved first-visible row, defaulting to 0, and scrolls there.
	 */
	private void restoreListScroll() {
		SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
		if(state != null) {
			int listIndex = state.getInt("listIndex", 0);
			if(listLayoutManager != null) {
				listLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if(listLayoutManager != null) {
			// If no row is fully visible the result is NO_POSITION, and 0 is stored instead.
			int firstVisibleIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}

			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if(state != null) {
				SharedPreferences.Editor editor = state.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					// The playback state name and current index are saved alongside the scroll
					// position.
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showToast(String description) {
		if(description != null && description.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(description);
				toast.show();
			}
		}
	}

	/**
	 * The playlist is published as the manager's current playlist before the service starts, since
	 * the save intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.action.SAVE", null, this, Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.class);
		saveIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392174_6c9a2bac4f_playlist.json");
		Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml, so a null url never counts as
	 * new.
	 */
	private boolean isNewHtml(String html) {
		boolean isNewHtml = false;
		if(html != null && html.equals(lastBadHtml) == false) {
			isNewHtml = true;
		}
		return isNewHtml;
	}

	/**
	 * Publishes a placeholder playlist carrying the current modes, then asks the manager to expand
	 * the four resource arrays, save the result to the JSON file and broadcast PLAYLIST_EXPANDED.
	 * The spinner runs until that broadcast or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audioplayer_1591392174_6c9a2bac4f/playlist_25";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The id set above is overwritten, so the playlist's id ends up as the class name, the
		// same id onCreate gives its directly built playlist.
		expander.id = getClass().getName();
		Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591392174_6c9a2bac4f_track_files);
		expandIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591392174_6c9a2bac4f_track_titles);
		expandIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591392174_6c9a2bac4f_track_descriptions);
		expandIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591392174_6c9a2bac4f_track_types);
		expandIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392174_6c9a2bac4f_playlist.json");
		expandIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and not a ringtone on a device without telephony. Each failure shows its own toast.
	 * On success, SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem selectedItem = null;
				if(playlist.hasIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if(selectedItem != null) {
					if(selectedItem.source.isLive()) {
						String streamMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, streamMessage, Toast.LENGTH_LONG).show();
					}
					else {
						if(isPhoneDevice() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent setRingtoneIntent = new Intent(Audioplayer_1591392174_6c9a2bac4f.this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setRingtoneIntent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String externalStorageMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, externalStorageMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Second step of the ringtone flow, after write-settings access. It records the request, then
	 * either asks for storage permission (the answer goes to onRequestPermissionsResult) or, if
	 * that permission is already held, sets the ringtone at once and clears the pending state.
	 */
	private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a confirm dialog explains the request
			// first. OK asks for the permission; cancel or dismiss clears the pending state.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int button) {
						switch(button) {
							case DialogInterface.BUTTON_POSITIVE:
								// The dialog answers later, so the request code comes from the
								// field rather than the parameter.
								ActivityCompat.requestPermissions(Audioplayer_1591392174_6c9a2bac4f.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audioplayer_1591392174_6c9a2bac4f.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								Audioplayer_1591392174_6c9a2bac4f.this.pendingRequestCode = -1;
								Audioplayer_1591392174_6c9a2bac4f.this.pendingRingtoneType = -1;
								break;
							default:
								Audioplayer_1591392174_6c9a2bac4f.this.pendingRequestCode = -1;
								Audioplayer_1591392174_6c9a2bac4f.this.pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Audioplayer_1591392174_6c9a2bac4f.this.pendingRequestCode = -1;
						Audioplayer_1591392174_6c9a2bac4f.this.pendingRingtoneType = -1;
					}
				}
				);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			switch(requestCode) {
				case 1:
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * First step when the app may not write system settings. On confirm it opens the system
	 * write-settings screen for this package with request code 50, and onActivityResult continues
	 * from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int button) {
				switch(button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.solrivio.quran.uzbekmp3"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Audioplayer_1591392174_6c9a2bac4f.this.pendingRequestCode = -1;
						Audioplayer_1591392174_6c9a2bac4f.this.pendingRingtoneType = -1;
						break;
					default:
						Audioplayer_1591392174_6c9a2bac4f.this.pendingRequestCode = -1;
						Audioplayer_1591392174_6c9a2bac4f.this.pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				Audioplayer_1591392174_6c9a2bac4f.this.pendingRequestCode = -1;
				Audioplayer_1591392174_6c9a2bac4f.this.pendingRingtoneType = -1;
			}
		}
		);
	}

	/**
	 * One listener serves both buttons and tells them apart by the button constant it receives.
	 * Back or an outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// the menu item id carries the track index
		int trackIndex = item.getItemId();
		if(trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();

		switch(group) {
			// Groups 1 to 3 set a ringtone, notification sound or alarm sound. Each needs its
			// allow flag, and write-settings access is obtained before storage permission.
			case 1: {
				if(ringtoneAllowed) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			}
			case 2: {
				if(notificationAllowed) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			}
			case 3: {
				if(alarmAllowed) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			}
			case 4: {
				// Shares the track's formatted text as plain text. If that text is empty, the app
				// title from listeningFallbackId is used instead.
				if(shareAllowed) {
					Intent shareIntent = null;
					if(playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if(item1 != null) {
							String nowPlayingText = buildNowPlayingText(item1);
							String nowPlayingText2 = nowPlayingText;
							if(nowPlayingText2.length() == 0) {
								nowPlayingText2 = getString(R.string.listening_to, AppInfo.appTitle(Audioplayer_1591392174_6c9a2bac4f.this, listeningFallbackId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText2);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			case 6: {
				// Opens the progress dialog 3, whose onPrepareDialog starts the info fetch for
				// pendingTrackItem.
				if(playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if(trackItem != null) {
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}
			// Downloads a cacheable, non-live track and plays it when the download finishes. The
			// play intent, carrying the index, playlist id, manager prefix, title and a pending
			// playlist reload, is wrapped in a PendingIntent for the cache service to fire.
			case 11: {
				if(playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if(item1 != null && item1.isCacheable() && item1.source.isLive() == false) {
						// PendingIntents with equal intents and the same request code are reused
						// by the system, so each one here gets a fresh code from
						// RequestCodes.next() to keep its extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = item1.title;
						Intent playIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null) {
							playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getActionPrefix());
						if(itemTitle != null && itemTitle.isEmpty() == false) {
							playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", itemTitle);
						}
						Intent reloadIntent = Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.createLoadIntent(this, "Audioplayer_1591392174_6c9a2bac4f_playlist.json");
						playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
						PendingIntent whenDownloadFinished = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(whenDownloadFinished != null) {
							// A bound cache service is called directly. Otherwise a DOWNLOAD
							// intent with the same autoplay PendingIntent starts the service.
							if(cacheService != null) {
								cacheService.downloadFile(item1.url, false, true, whenDownloadFinished);
							}
							else {
								Intent downloadIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", item1.url);
								downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", whenDownloadFinished);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Downloads without playing, directly or through a DOWNLOAD intent with AUTOPLAY
			// false. Live or non-cacheable items are skipped.
			case 12: {
				if(playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if(item1 != null && item1.isCacheable() && item1.source.isLive() == false) {
						if(cacheService != null) {
							cacheService.download(item1.url);
						}
						else {
							Intent downloadIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", item1.url);
							downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; without it nothing happens.
				if(playlist != null && cacheService != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if(item1 != null) {
						cacheService.cancelDownload(item1.url);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop (group 17) act only when the service holds this playlist and the
			// track is playable. Both reset startPosition and auto-play before sending the
			// command.
			case 16: {
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Rewinds a track: if it is in the service's playlist and playable, the service seeks
			// to 0 and the cached progress is reset as well. Otherwise only the cached progress is
			// reset. Rows are redrawn only if something changed.
			case 18: {
				if(audioService != null && playlist != null) {
					boolean changed = false;
					if(playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
						}
						changed = true;
					}
					else if(cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
						changed = true;
					}
					if(changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Removes the cached file through the bound service, or with a DELETE intent when the
			// service is not bound.
			case 19: {
				if(playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if(item1 != null) {
						if(cacheService != null) {
							cacheService.deleteFile(item1.url);
						}
						else {
							Intent cacheIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", item1.url);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			// Groups not handled here are passed to the base class, while handled groups return
			// true.
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public final void onItemClick(int adapterPosition) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(adapterPosition >= 0) {
			playTrack(adapterPosition);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int adapterPosition) {
		// Item ids are set to the row position so onContextItemSelected knows the track. The info
		// entry needs a real item, and the ringtone entry also needs a device with telephony.
		if(playlist != null) {
			if(playlist.hasIndex(adapterPosition)) {
				AudioItem trackItem = playlist.getItem(adapterPosition);
				if(trackItem != null) {
					contextMenu.setHeaderTitle(trackItem.title);
					contextMenu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
				}
				else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if(ringtoneAllowed && isPhoneDevice()) {
					contextMenu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
				}
				if(notificationAllowed) {
					contextMenu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
				}
				if(alarmAllowed) {
					contextMenu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
				}
				if(shareAllowed) {
					contextMenu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If access is now granted and a
	 * request is pending, the flow moves on to storage permission; otherwise the pending request
	 * is dropped. The base class receives every result.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				if(canWriteSettings()) {
					if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
						setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected boolean isParentReachable() {
		return sParentChecker.check(this, "material");
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1591392174_6c9a2bac4f_activity_title);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * A primary of -1 means no colour, so the control bar keeps its background. The accent,
	 * possibly -1, goes to applyToolbarTheme.
	 */
	protected void onToolbarSwatchReady(int primary, int accent) {
		if(primary != -1) {
			toolbarColor = primary;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(accent);
	}

	/**
	 * An accent of -1 means the colour is taken from the toolbar theme. The secondary colour is a
	 * tinted form of the accent when a toolbar theme exists, otherwise the accent itself. Play,
	 * pause, previous, next and the text labels use the accent, and the shuffle and repeat
	 * indicators use the secondary colour.
	 */
	private void applyToolbarTheme(int accent) {
		if(accent == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0) {
				Context toolbarContext = ThemeUtils.themedContext(this, toolbarThemeId);
				accentColor = ThemeUtils.colorOf(toolbarContext);
			}
		}
		else {
			accentColor = accent;
		}
		secondaryColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0) {
			Context toolbarContext = ThemeUtils.themedContext(this, toolbarThemeId);
			secondaryColor = ThemeUtils.tinted(toolbarContext, accentColor);
		}
		ImageView playIndicator = (ImageView)findViewById(R.id.play);
		if(playIndicator != null) {
			playIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
		if(pauseIndicator != null) {
			pauseIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView nowPlayingIndicator = (TextView)findViewById(R.id.track_title);
		if(nowPlayingIndicator != null) {
			nowPlayingIndicator.setTextColor(accentColor);
		}
		TextView currentTimeIndicator = (TextView)findViewById(R.id.time_current);
		if(currentTimeIndicator != null) {
			currentTimeIndicator.setTextColor(accentColor);
		}
		ImageView previousIndicator = (ImageView)findViewById(R.id.prev);
		if(previousIndicator != null) {
			previousIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIndicator = (ImageView)findViewById(R.id.next);
		if(nextIndicator != null) {
			nextIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeIndicator = (TextView)findViewById(R.id.time_total);
		if(totalTimeIndicator != null) {
			totalTimeIndicator.setTextColor(accentColor);
		}
	}

	/**
	 * Builds the controls and list, restores dialog and title state from the bundle, then obtains
	 * the playlist. It asks the manager to load it, builds it directly from resources, or waits
	 * for a load already running.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1591392174_6c9a2bac4f_activity_title);

		ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated control bar keeps the id set in its own layout.
			musicControlStub.setInflatedId(View.NO_ID);
			View stubInflated = musicControlStub.inflate();
			if(stubInflated == null) {
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// Every control button reports to onClick, which switches on the view id.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
		if(previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);

		if(listeningFallbackId == -1) {
			listeningFallbackId = AppInfo.appTheme(this);
		}

		// A local copy that is also set when an info fetch was in progress. The load below uses
		// age limit 0 in that case.
		boolean showingTrackInfo = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not play the track
		// again.
		if(startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// With the manager idle, an expandable playlist is loaded from the saved file, with age
		// limit 0 while the info dialog is up and one day otherwise. A fixed playlist is built
		// from the resource arrays and shown at once.
		if(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.needsExpansion(this,
				R.array.Audioplayer_1591392174_6c9a2bac4f_track_types,
				R.array.Audioplayer_1591392174_6c9a2bac4f_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist((this.showingTrackInfo || showingTrackInfo) ? 0 : (1000L * 60 * 60 * 24));
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audioplayer_1591392174_6c9a2bac4f/playlist_25";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(
					this,
					R.array.Audioplayer_1591392174_6c9a2bac4f_track_files,
					R.array.Audioplayer_1591392174_6c9a2bac4f_track_titles,
					R.array.Audioplayer_1591392174_6c9a2bac4f_track_descriptions,
					R.array.Audioplayer_1591392174_6c9a2bac4f_track_types);

				resourceExpander.type = Playlist.PlaylistType.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();

				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			// The manager is already busy, so its broadcast will deliver the playlist. Restored
			// flags are kept unless this is a fresh start, and the spinner restarts if expansion
			// is running.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this,
					R.array.Audioplayer_1591392174_6c9a2bac4f_track_types,
					R.array.Audioplayer_1591392174_6c9a2bac4f_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			lastDisplayRotation = display.getRotation();
		}

		// -1 makes the first theming pass take its accent from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			// Dialog 3 is the indeterminate "getting info" dialog. Cancelling it cancels the fetch
			// and removes the dialog so the next showDialog(3) builds it fresh.
			case 3: {
				ProgressDialog gettingInfo = new ProgressDialog(this);
				gettingInfo.setMessage(getString(R.string.getting_track_info));
				gettingInfo.setIndeterminate(true);
				gettingInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				}
				);
				dialog = gettingInfo;
				break;
			}
			case 2: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case 2: {
				// Each section (artist, album, year, stream status, description) shows its
				// heading, divider and text only when its field is non-empty; otherwise all three
				// are hidden. The title falls back to track_has_no_title.
				if(showingTrackInfo && trackInfoView != null) {
					TextView tview = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(tview != null) {
						tview.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistViewHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistViewLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistViewHeading != null) {
							artistViewHeading.setVisibility(View.VISIBLE);
						}
						if(artistViewLine != null) {
							artistViewLine.setVisibility(View.VISIBLE);
						}
						if(artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(artistViewHeading != null) {
							artistViewHeading.setVisibility(View.GONE);
						}
						if(artistViewLine != null) {
							artistViewLine.setVisibility(View.GONE);
						}
						if(artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					View albumViewHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumViewLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumViewHeading != null) {
							albumViewHeading.setVisibility(View.VISIBLE);
						}
						if(albumViewLine != null) {
							albumViewLine.setVisibility(View.VISIBLE);
						}
						if(albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(albumViewHeading != null) {
							albumViewHeading.setVisibility(View.GONE);
						}
						if(albumViewLine != null) {
							albumViewLine.setVisibility(View.GONE);
						}
						if(albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearViewHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearViewLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearViewHeading != null) {
							yearViewHeading.setVisibility(View.VISIBLE);
						}
						if(yearViewLine != null) {
							yearViewLine.setVisibility(View.VISIBLE);
						}
						if(yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(yearViewHeading != null) {
							yearViewHeading.setVisibility(View.GONE);
						}
						if(yearViewLine != null) {
							yearViewLine.setVisibility(View.GONE);
						}
						if(yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastViewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastViewLne = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastViewHeading != null) {
							shoutcastViewHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastViewLne != null) {
							shoutcastViewLne.setVisibility(View.VISIBLE);
						}
						if(shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(shoutcastViewHeading != null) {
							shoutcastViewHeading.setVisibility(View.GONE);
						}
						if(shoutcastViewLne != null) {
							shoutcastViewLne.setVisibility(View.GONE);
						}
						if(shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					View descriptionViewHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionViewLine = trackInfoView.findViewById(R.id.description_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionViewHeading != null) {
							descriptionViewHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionViewLine != null) {
							descriptionViewLine.setVisibility(View.VISIBLE);
						}
						if(textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// The scroll is posted because the text has not been laid out yet,
								// so scrolling at once would be clamped.
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if(descriptionViewHeading != null) {
							descriptionViewHeading.setVisibility(View.GONE);
						}
						if(descriptionViewLine != null) {
							descriptionViewLine.setVisibility(View.GONE);
						}
						if(textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Starts the info fetch for pendingTrackItem. A live stream uses StreamInfoTask, an
			// asset uses AssetInfoTask on an opened descriptor, and anything else uses
			// FileInfoTask on the url.
			case 3: {
				if(pendingTrackItem != null) {
					if(pendingTrackItem.source.isLive()) {
						// A url that isNewHtml rejects is not fetched; the dialog opens without
						// stream details.
						if(isNewHtml(pendingTrackItem.url)) {
							final AudioItem finalItem = pendingTrackItem;
							pendingTrackItem = finalItem;
							final StreamInfoTask.DownloadCallback streamInfoListener = new StreamInfoTask.DownloadCallback() {
								public final void onInfo(ShoutcastInfo shoutcastInfo) {
									if(shoutcastInfo != null) {
										// A non-null result clears lastBadHtml so that url may be
										// fetched again later.
										lastBadHtml = null;
									}
									showTrackInfoDialog(finalItem, shoutcastInfo);
								}

								// Records the returned HTML, then shows its <title> text as the
								// error toast when present, otherwise unable_to_get_track_info.
								// The info dialog still opens with the current field values.
								public final void onError(String html, int code) {
									lastBadHtml = html;
									trackInfoTask = null;
									pendingTrackItem = null;
									if(handler != null) {
										handler.post(new Runnable() {
											public final void run() {
												removeDialog(3);
												String message = getString(R.string.unable_to_get_track_info);
												if(Audioplayer_1591392174_6c9a2bac4f.this.lastBadHtml != null) {
													int titlePos = Audioplayer_1591392174_6c9a2bac4f.this.lastBadHtml.indexOf("<title>");
													if(titlePos != -1) {
														int closeBracketPos = Audioplayer_1591392174_6c9a2bac4f.this.lastBadHtml.indexOf("</title>", titlePos);
														if(closeBracketPos != -1) {
															// Takes the text after the 7-character "<title>" up
															// to "</title>". For example, "<title>Not
															// Found</title>" gives "Not Found". An empty title
															// keeps the default message.
															String title = Audioplayer_1591392174_6c9a2bac4f.this.lastBadHtml.substring(titlePos + "<title>".length(), closeBracketPos);
															if(title.length() > 0) {
																message = title;
															}
														}
													}
												}
												showToast(message);
												showingTrackInfo = true;
												showDialog(2);
											}
										});
									}
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{ pendingTrackItem.url });
						}
						else {
							showTrackInfoDialog(pendingTrackItem, ShoutcastInfo.none());
						}
					}
					else {
						final AudioItem finalItem2 = pendingTrackItem;
						pendingTrackItem = finalItem2;
						final TrackInfoCallback infoListener = new TrackInfoCallback() {
							public final void onTrackInfo(TrackInfo metadata) {
								trackInfoTask = null;
								pendingTrackItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										public final void run() {
											removeDialog(3);
											String separator = System.getProperty("line.separator");
											// Each non-empty metadata field is used; otherwise the
											// item's title or "" is used. A null metadata object
											// falls back for every field and gives a duration of
											// 0.
											String title = (metadata != null && metadata.title.length() > 0) ? metadata.title : finalItem2.title;
											String artist = (metadata != null && metadata.artist.length() > 0) ? metadata.artist : "";
											String album = (metadata != null && metadata.album.length() > 0) ? metadata.album : "";
											String year = (metadata != null && metadata.year.length() > 0) ? metadata.year : "";
											String genre = (metadata != null && metadata.genre.length() > 0) ? metadata.genre : "";
											String albumArt = (metadata != null && metadata.album_art_uri.length() > 0) ? metadata.album_art_uri : "";

											int duration = (metadata != null) ? TrackInfo.durationStringToInteger(metadata.duration) : 0;
											// The description starts with the duration, with 0
											// shown as 0:00. The genre follows after a blank line,
											// and album art goes on its own line.
											String durationString = (duration != 0) ? TimeFormatter.format(duration) : "0:00";

											trackInfoTitle = title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = durationString;
											if(genre.length() > 0) {
												trackInfoDescription += separator + separator;
												trackInfoDescription += getString(R.string.track_info_genre, genre);
											}
											if(albumArt.length() > 0) {
												if(trackInfoDescription.length() > 0) {
													trackInfoDescription += separator;
												}
												trackInfoDescription += getString(R.string.track_info_albumart, albumArt);
											}

											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
											showToast(finalItem2.url);
										}
									});
								}
							}

							// Shows the failure message it receives, or the generic message when
							// that is null.
							public final void onFileInfoFailed(String message) {
								trackInfoTask = null;
								pendingTrackItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										public final void run() {
											removeDialog(3);
											String description = getString(R.string.unable_to_get_track_info);
											if(message != null) {
												description = message;
											}
											showToast(description);
										}
									});
								}
							}
						};
						if(finalItem2.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
							trackInfoTask = assetInfoTask;
							try {
								// Asset paths are prefixed with the playlist folder when it is
								// non-empty. For example, folder "audio" with url "a.mp3" opens
								// "audio/a.mp3".
								String file = pendingTrackItem.url;
								String folder = playlist.folder;
								if(folder != null && ("").equals(folder) == false) {
									file = folder + "/" + file;
								}
								AssetFileDescriptor afd = getAssets().openFd(file);
								assetInfoTask.execute(new AssetFileDescriptor[]{ afd });
							}
							catch(IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if(handler != null) {
									final AudioItem fileInfoItem = finalItem2;
									handler.post(new Runnable() {
										public final void run() {
											String message = getString(R.string.file_does_not_exist, fileInfoItem.url);
											showToast(message);
										}
									});
								}
							}
						}
						else {
							FileInfoTask fileInfoTask = new FileInfoTask(infoListener);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(new String[]{ pendingTrackItem.url });
						}
					}
				}
				else {
					// Reached when dialog 3 is shown with no pending item; only a toast appears.
					if(handler != null) {
						handler.post(new Runnable() {
							public final void run() {
								String message = getString(R.string.unable_to_get_track_info);
								Audioplayer_1591392174_6c9a2bac4f.this.showToast(message);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and the service's playback in the
	 * background. It returns whether any record changed, and onPostExecute then redraws the list
	 * unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audioplayer_1591392174_6c9a2bac4f activity;

		protected final Boolean doInBackground(Object... params) {
			boolean itemsUpdated = false;
			if(activity.playlist != null && activity.cacheService != null) {
				// Cache policy flags decide whether finished files must still exist on disk and
				// whether queued items are downloaded again.
				boolean keepDownloadedFiles = CachePolicy.keepDownloaded();
				boolean downloadQueuedItems = CachePolicy.downloadQueued();
				if(activity.audioService != null) {
					boolean playlistIsCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When this playlist is not the one playing, the empty item is used as the
					// comparison item.
					AudioItem currentItem = playlistIsCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop stops between items once cancel has been requested.
					for(int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.url;
							boolean itemIsCurrentItem = item.isSame(currentItem);
							if(activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A record marked finished stays so only if the policy keeps
								// downloaded files and its non-empty path exists on disk. A
								// DOWNLOADED record becomes finished under the same test, or NONE
								// otherwise.
								if(cacheItem.finished) {
									boolean actuallyDownloaded = keepDownloadedFiles;
									if(actuallyDownloaded) {
										actuallyDownloaded = (activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.path)).exists());
									}
									if(actuallyDownloaded == false) {
										activity.cacheService.setItemFinished(uri, false);
										itemsUpdated = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean actuallyDownloaded = keepDownloadedFiles;
									if(actuallyDownloaded) {
										actuallyDownloaded = (activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.path)).exists());
									}
									if(actuallyDownloaded) {
										activity.cacheService.setItemFinished(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									itemsUpdated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded again if the policy allows. A record
								// still marked PLAYING or STREAMING becomes STOPPED unless it is
								// the service's current item in this playlist.
								if(downloadQueuedItems && state == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && item.source.isLive() == false) {
										activity.cacheService.download(item.url);
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if(playlistIsCurrentPlaylist == false || itemIsCurrentItem == false) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										itemsUpdated = true;
									}
								}
							}
							// The current item of the playing playlist is marked STREAMING,
							// PLAYING or PAUSED from the service's live state.
							if(playlistIsCurrentPlaylist && itemIsCurrentItem) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										itemsUpdated = true;
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										itemsUpdated = true;
									}
								}
								else if(activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									itemsUpdated = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound player, only the on-disk checks run and playback marks are
					// left unchanged.
					int count = activity.playlist.size();
					for(int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.url;
							if(activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if(cacheItem.finished) {
									boolean actuallyDownloaded = keepDownloadedFiles;
									if(actuallyDownloaded) {
										actuallyDownloaded = (activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.path)).exists());
									}
									if(actuallyDownloaded == false) {
										activity.cacheService.setItemFinished(uri, false);
										itemsUpdated = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean actuallyDownloaded = keepDownloadedFiles;
									if(actuallyDownloaded) {
										actuallyDownloaded = (activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.path)).exists());
									}
									if(actuallyDownloaded) {
										activity.cacheService.setItemFinished(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									itemsUpdated = true;
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null) {
				if(activity.cacheService == null) {
				}
			}
			return itemsUpdated;
		}

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Boolean itemsUpdated) {
			if(isCancelled() == false) {
				if(itemsUpdated) {
					if(activity.trackList != null) {
						RecyclerView.Adapter adapter = activity.trackList.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is always shown as an action button when enabled. Otherwise it is removed from the
		// menu.
		if(shareMenuShown) {
			MenuItem playlistShareIndicator = menu.findItem(R.id.share);
			if(playlistShareIndicator != null) {
				playlistShareIndicator.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(playlistShareIndicator != null) {
					playlistShareIndicator.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					playlistShareIndicator.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while needRefreshAction is set, and a spin requested
		// before the menu existed starts here.
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes. Any repeat mode other than
		// ONE_TRACK and ALL_TRACKS checks "off".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if(shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleMenu.findItem(menuItemId);
				if(selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if(repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem selectedItem = repeatMenu.findItem(menuItemId);
				if(selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode newShuffleMode;
		Playlist.RepeatMode newRepeatMode;
		boolean handled = false;

		switch(item.getItemId()) {
			// The list position is saved before rebuilding so refreshList can scroll back to it.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.stop: {
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			// Shuffle entries leave handled false, so they are also passed to the base class.
			case R.id.shuffle_mode_on: {
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, null);
				break;
			}
			// Repeat entries apply only when a playlist exists; otherwise they go to the base
			// class.
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Prefers the service's current title, ignoring the no_track text, and appends the url
			// for named items. Without a loaded track it formats the playlist's current item. If
			// the text is still empty, the app title is used.
			case R.id.share: {
				String nowPlayingText = "";
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getCurrentTitle();
					if(title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if(item1 != null && item1.isNamed()) {
						if(nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item1.url;
					}
				}
				else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item1 = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(item1);
					}
				}
				if(nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.appTitle(this, listeningFallbackId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}
		return (handled) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Binds to the player once with a START intent, registers the playback, ringtone and playlist
	 * receivers on the local broadcast manager, then redraws the controls. onStop undoes each of
	 * these steps.
	 */
	public void onStart() {
		super.onStart();

		// Read on every start so a changed preference applies on return.
		playerType = PodcastPreferences.getPlayerType(this);

		if(serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent playIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if(playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		updateSeekBarAndState();
	}

	/**
	 * Saves an expandable playlist when the manager is not already saving or expanding, cancels
	 * the cache task, unbinds, unregisters the receivers and stops the spinner.
	 */
	public void onStop() {
		super.onStop();

		if(playlistExpandable && Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next lookups find them again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels any info fetch and drops the service reference before the base class tears down.
	 */
	public void onDestroy() {
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * On return to an expandable playlist, the manager's status decides whether to expand again or
	 * reload the saved file with a one-day age limit.
	 */
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Keys match what onCreate reads back. The scroll offset is taken from the live dialog
		// view only while it is showing.
		if(pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		// Saves the list position and current track whenever the screen leaves the foreground.
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Previous and next go through the service when it holds this playlist; otherwise
	 * they only move the local cursor and redraw the rows.
	 */
	public void onClick(View buttonView) {
		if(buttonView != null) {
			int clickedId = buttonView.getId();
			if(clickedId == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(clickedId == R.id.pause) {
				if(audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(clickedId == R.id.stop) {
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(clickedId == R.id.prev) {
				if(isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(clickedId == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if(playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else {
				Playlist.ShuffleMode shuffleMode;
				Playlist.RepeatMode repeatMode;
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast. The
				// repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				if(clickedId == R.id.indicator_shuffle) {
					shuffleMode = getShuffleMode();
					if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						String shuffleOnText = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleOnText);
					}
					else {
						String shuffleOffText = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleOffText);
					}
				}
				else if(clickedId == R.id.indicator_repeat) {
					repeatMode = getRepeatMode();
					switch(repeatMode) {
						case OFF:
							String repeatText = getString(R.string.repeating_current_song);
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatText);
							break;
						case ONE_TRACK:
							String repeatAllText = getString(R.string.repeating_all_songs);
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatAllText);
							break;
						case ALL_TRACKS:
							String repeatOffText = getString(R.string.repeat_is_off);
							setRepeatMode(Playlist.RepeatMode.OFF, repeatOffText);
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
