/*
 * Drives an audio player screen that lists a playlist in a RecyclerView and controls playback
 * through a bound AudioService, which it commands with action intents and observes through local
 * broadcasts. The playlist comes either from the playlist manager service (loaded from a saved
 * JSON file, or expanded from resource arrays) or is built straight from those arrays, and
 * PlaylistManagerReceiver installs it and hands it to the audio service through
 * syncServicePlaylist. Binding and receiver registration happen in onStart and are undone in
 * onStop, and the service connection then settles which playlist instance both sides share and
 * runs any pending autoplay. Shuffle and repeat modes are kept in shared preferences and read back
 * through getEffectiveShuffleMode and getEffectiveRepeatMode. Setting a track as ringtone,
 * notification or alarm sound walks a chain of permission dialogs and callbacks that carries its
 * request in pendingRequestCode and pendingTrackIndex.
 */
package com.solrivio.quran.uzbekmp3;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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

public class Audioplayer_1591392125_a883e1b725 extends AndromoActivity 
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// ========================================================================
	// Private Member Variables
	// ========================================================================
	
	private static boolean initialized = true;

	private static ParentChecker parentChecker = new ParentChecker();

	// context menu group ids; also used as permission request codes for 1..3
	private static final int ACTION_RINGTONE = 1;
	private static final int ACTION_NOTIFICATION_SOUND = 2;
	private static final int ACTION_ALARM_SOUND = 3;
	private static final int ACTION_SHARE = 4;
	private static final int ACTION_TRACK_INFO = 6;
	/**
	 * Groups 11 to 19 are dispatched in onContextItemSelected, where the menu item id always
	 * carries the playlist position of the row the menu was opened on.
	 */
	private static final int ACTION_CACHE_PLAY = 11;
	private static final int ACTION_CACHE_START = 12;
	private static final int ACTION_CACHE_STOP = 13;
	private static final int ACTION_PLAY = 14;
	private static final int ACTION_PLAY_LATER = 15;
	private static final int ACTION_PAUSE = 16;
	private static final int ACTION_STOP = 17;
	private static final int ACTION_RESET = 18;
	private static final int ACTION_CACHE_RESET = 19;
	
	/**
	 * One Toast is created on first use by showToast and afterwards only its text is changed and
	 * it is shown again, so a new message reuses the same toast instead of making another.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Both colors are overwritten by applyThemeColors, which runs at the end of onCreate and again
	 * from onToolbarSwatchReady; normalColor tints the transport buttons and text labels,
	 * activeColor the shuffle and repeat indicators in their off states.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int activeColor = 0xDFFFFFFF;
	
	/**
	 * Holds the text last written by setTrackTitleText; the receivers and updateProgressUi compare
	 * it with the no_track string to decide whether the title may be replaced or cleared, and it
	 * is saved and restored with the instance state.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * serviceBound is set only by playbackConnection callbacks and cleared in onStop;
	 * bindRequested stops onStart and playTrack from calling bindService a second time while a
	 * bind is already in flight, and is reset together with serviceBound after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks the same flag again before acting on a chosen entry.
	 */
	private boolean showRingtoneMenu = false;
	private boolean showNotificationMenu = false;
	private boolean showAlarmMenu = false;
	private boolean showShareMenu = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean showShareAction = true;

    /**
     * Visibility toggle consumed by titleBlinker: each tick applies the current value to the time
     * label and then flips it.
     */
    private boolean titleBlinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it by the track info
	 * callbacks run on the UI thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
    private int lastRotation = -1;

	// Pending sound request, kept while a permission is being requested.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * -1 until onCreate resolves it with AppInfo.appTheme; it is later passed to AppInfo.appTitle
     * to build the fallback share text.
     */
    int themeId = -1;

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * playlistExpandable is true when the resource track list needs expanding by the playlist
	 * manager; it decides whether onCreate loads or builds the playlist, what onRestart reloads,
	 * and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks that track 0 be played as soon as both the playlist and the service are available;
	 * refreshAdapter and playbackConnection clear it once they act on it.
	 */
	private boolean autoPlayPending;
	private boolean resumedFromRetain;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem stays null until the options menu is created with the refresh entry;
	 * showRefreshAction then only sets startProgressWhenReady, and onCreateOptionsMenu starts the
	 * spinner later. needRefreshAction decides whether the refresh entry is kept in the menu at
	 * all.
	 */
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * cacheTask is cancelled in onStop. cacheService and cacheBound are set by cacheConnection;
	 * while cacheService is null, the context-menu cache actions fall back to starting
	 * AudioCacheService with intents.
	 */
	private CacheUpdateTask cacheTask;
	private boolean cacheBound;
	private CacheConnection loader;
	private AudioCacheService cacheService;
	
	/**
	 * The playlist shown in the list. When the service holds a matching playlist, this field is
	 * switched to the service's own instance, so changes made to it afterwards also change the
	 * service's playlist.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once and
	 * onPrepareDialog fills or starts it every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Content of the track info dialog, kept in fields so onSaveInstanceState can store it and
	 * onCreate restore it when the activity is recreated.
	 */
	boolean showingTrackInfo = false;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched while the loading dialog shows; it is saved as a
	 * parcelable, and a restored non-null value in onCreate also makes the saved-playlist age
	 * limit zero.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * isNewHtml treats a URL equal to this value as already failed and skips the stream info
	 * lookup for it; the value is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
	 * playbackConnection and refreshAdapter first sees both a playlist and a service consumes it.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Runs when a bindService call from onStart or playTrack completes. Here the activity and the
	 * service settle which playlist instance they share, and any pending autoplay request is
	 * carried out.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder must be a ServiceBinder whose serviceRef refers to an AudioService; any
			// other binder makes this cast throw ClassCastException.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// update UI based on service state
			updateProgressUi();

            // if the service is paused, restart blink timer
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null) titleBlinker.start();
            }

            // An empty service takes this screen's playlist from the start. A service holding a
            // matching playlist is kept, and the field and adapter switch to the service's
            // instance so the list shows the service's current track. A service playing a
            // different playlist is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist sp = audioService.getPlaylist();
                if (sp == null || sp.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.matches(sp))
                    {
                        playlist = sp;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(sp);
                    }
                }

                // autoPlayTrack wins over autoPlayPending; in both branches the flags end cleared,
                // so refreshAdapter does not start playback a second time when the playlist
                // arrives later.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the effective modes, which prefer saved preferences over the
            // playlist's and the service's own values.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
            serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
	        // The binder is unwrapped the same way as in playbackConnection. switchFile is called
	        // with the shared cache file name first, and only then is mergeAndDeleteFile called
	        // with the activity-specific file name.
	        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audioplayer_1591392125_a883e1b725_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The disconnect clears cacheBound and loader, but keeps cacheService.
            cacheBound = false;
	        loader = null;
        }
    };

    // toggles the current time label while playback is paused
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // The label shows when titleBlinkOn is true, and the flag then flips, so
                // consecutive ticks alternate between visible and invisible.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

	/**
	 * Refreshes the seek bar and the time label from the service, and posts itself again after
	 * 1000 ms only while the service reports playing, so the loop ends by itself once playback
	 * pauses or stops. updateProgressUi starts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				// update progress UI
				if (seekBar != null)
				{
					int pos = audioService.getProgress();
					// A progress of -1 means the service has no position to report; the label then
					// shows 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// ========================================================================
	// BroadcastReceivers
	// ========================================================================

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles the service broadcasts registered in onStart. The early return below stops
			// playback of another playlist from changing this screen's title, buttons or progress.
			String action = intent.getAction();

			// only update UI for current playlist
            if (isCurrentPlaylistPlaying() == false) return;

			if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
				intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

                // update UI based on service state
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
				// valueOf above needs the STATE extra to be the exact name of a PlaybackState, and
				// throws for a missing or unknown value. Only Paused starts the blinker;
				// Preparing, Stopped and Playing stop it.
				switch (newState)
				{
					// A new track is being prepared: its title is shown and the progress resets to
					// 0:00 before any position broadcast arrives.
					case Preparing:
						if (audioService != null) setTrackTitleText(audioService.getCurrentTitle());
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// The title is cleared only when it isn't the no_track text, so an idle screen
					// keeps its "no track" message.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// clear title, but only if the current text is not the default "no track" text
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitleText("");
						break;

					// updateProgressUi reads the duration and restarts progressUpdater, which had
					// stopped by itself while playback was not running.
					case Playing:
						updateProgressUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) titleBlinker.start();
						break;

					default:
						break;
				}

                // Every state change redraws all rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The seek position goes straight to the seek bar and, formatted by
					// TimeFormatter, to the time label.
					int seekPosition = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");

				// An empty title becomes the no_track text. A non-empty title is replaced by an
				// empty string while the service is stopped, unless no_track is currently shown;
				// for example, a late title broadcast after Stop leaves the title blank.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					// clear title when stopped, unless the current text is the default "no track" text
					title = "";
				}

				setTrackTitleText(title);
			}
			else if ("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
			}
			else if ("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action))
			{
				// A null error message leaves the title unchanged.
				String msg = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");
				if (msg != null) setTrackTitleText(msg);
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED install the new playlist, NOT_LOADED
     * falls back to expanding from resources, and EXPANDED or ERROR_EXPANDING collapse the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392125_a883e1b725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // Evaluated against the old field before it is replaced: true when the service
                // exists and either has no playlist or holds one that matches the old playlist.
                // For example, a null service gives false, a service with no playlist gives true,
                // and a service playing another source gives false.
                boolean resetPlayer = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                // get user-defined repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // The modes are read before the new playlist is installed and copied onto it, so a
                // loaded file's stored modes never override the user's saved choices.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // load playlist
				Playlist p = Audioplayer_1591392125_a883e1b725_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					// The manager keeps the loaded playlist as its static current playlist; this
					// screen takes that instance as its own.
					playlist = p;

                    // set repeat mode and shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// attempt to restore current track from the service playlist
					syncServicePlaylist(playlist);

					// refresh view
					refreshAdapter();

					// update indicators based on modes
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());

                    // Writes the freshly loaded playlist back through the manager, which also
                    // makes it the manager's current playlist again.
                    savePlaylistState();

					// resetPlayer can only be true when audioService was non-null, so the service
					// can be handed the new playlist here without a null check.
					if (resetPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// update UI based on service state
					updateProgressUi();
					// A service that is paused on this playlist gets the blinking time label, the
					// same as after a fresh bind.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null) titleBlinker.start();
					}
				}
			}
			else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392125_a883e1b725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// There is no usable saved playlist, so expansion from the resource arrays starts;
				// the spinner it shows is collapsed by the EXPANDED and ERROR_EXPANDING branches.
				expandPlaylist();
			}
			else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392125_a883e1b725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same install steps as for LOADED, except that no save is requested here,
                // because expandPlaylist already asked the manager to save after expanding.
                boolean resetPlayer = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));

                // get user-defined repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // load playlist
                Playlist p = Audioplayer_1591392125_a883e1b725_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;

                    // set repeat mode and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // refresh view
                    refreshAdapter();

                    // update indicators based on modes
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (resetPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

				// The spinner is collapsed even when no playlist could be read, so a failed
				// expansion never leaves it running.
				hideRefreshAction();
			}
			else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392125_a883e1b725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392125_a883e1b725.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf needs the STATUS extra to be a PlaylistStatus name; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// ========================================================================
	// Abstract Method Implementations
	// ========================================================================
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audioplayer_1591392125_a883e1b725_activity_title);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// ========================================================================
	// View.OnClickListener Implementation
	// ========================================================================
	
	/**
	 * Called when a view has been clicked.
	 */
	@Override
	public void onClick(View v)
	{
		// Dispatches on the ids of the transport and mode buttons that onCreate registered with
		// this listener.
		if (v == null) return;

		int id = v.getId();
		if (id == R.id.play)
        {
			if (audioService != null)
			{
				// The service is given this screen's playlist before the play intent, so Play
				// starts this playlist at its current index, or at 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				service.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
				startService(service);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
        {
			if (audioService != null)
			{
				Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(service);
			}
		}
		else if (id == R.id.stop)
        {
			if (audioService != null)
			{
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
		}
		else if (id == R.id.prev)
        {
			// When the service holds this playlist, the service is asked to move. Otherwise only
			// the local selection moves and the rows are redrawn, so the next Play starts from the
			// new position.
			if (isCurrentPlaylistPlaying())
            {
                // playing state
                Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(service);
            }
            else
            {
                // not playing state
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
		}
		else if (id == R.id.next)
        {
			if (isCurrentPlaylistPlaying())
            {
                // playing state
                Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(service);
            }
            else
            {
                // not playing state
                if (playlist != null)
                {
                    // MANUAL tells the playlist that the user, not the end of a track, asked to
                    // advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
		}
		else if (id == R.id.indicator_shuffle)
        {
			Playlist.ShuffleMode mode;
			mode = getEffectiveShuffleMode();
			// Any mode other than SEQUENTIAL counts as on, so a tap on it switches back to
			// SEQUENTIAL.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
		}
		else if (id == R.id.indicator_repeat)
        {
            // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
			switch (mode)
            {
				case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	// ========================================================================
	// PlaylistAdapter listener implementations
	// ========================================================================

	/**
	 * Called by playlist adapter to build context menus.
	 * @param menu the menu
	 * @param position the position of the item to be selected
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses its action constant as group id and the row position as item id, which
		// is how onContextItemSelected knows which track was chosen. Positions outside the
		// playlist produce no menu.
		if (playlist == null || !playlist.hasIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info is offered only for rows that have an item; a null item gets just the
			// generic header.
			menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

        // The ringtone entry needs both its flag and a device with telephony, as isPhone reports
        // it.
        if (showRingtoneMenu && isPhone())
		{
			menu.add(ACTION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
        if (showNotificationMenu)
        {
            menu.add(ACTION_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu)
        {
            menu.add(ACTION_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
		if (showShareMenu)
		{
            menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Called when a row has been clicked.
	 * @param position the position of the item in the playlist associated with the row
	 */
	@Override
	public void onItemClick(int position)
	{
        // Negative positions are ignored; any other position is handed to playTrack.
        if (position < 0) return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	// ========================================================================
	// Member Methods
	// ========================================================================

	/**
	 * Builds the "listening to" text for sharing the specified item.
	 * @param item the item
	 * @return the share text
	 */
	private String describeNowPlaying(AudioItem item)
	{
		// With a title, available details follow in parentheses: title T, artist A, album empty
		// and year Y give "T (A, Y)"; only album B gives "T (B)"; only year Y gives "T (Y)".
		// Without a title the URL is used, and a null item gives the empty string. The result is
		// always wrapped in the listening_to string.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// append available details in parentheses
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					}
					else if (!hasAlbum)
					{
						if (hasYear) details = details + year;
					}
					else
					{
						details = details + album;
						if (hasYear) details = details + ", " + year;
					}
					title = details + ")";
				}
				// Named items also get their URL, separated from the title by one space.
				text = item.isNamed() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0) text = item.url;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Get a name describing how the view was generated.
	 * @return name describing how view was generated
	 */
	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Shows either the play or the pause button.
	 * @param playing true if playback is running
	 */
	private void updatePlayPauseButtons(boolean playing)
    {
        // only show the pause button for the playlist that is playing
        playing = playing && isCurrentPlaylistPlaying();

		// get play button and adjust state
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		// playing is narrowed first, so only the screen whose playlist the service holds shows
		// Pause; when both buttons exist, exactly one of them is visible afterwards.
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// get pause button and adjust state
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Updates the shuffle icon based on the shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL, and any unknown mode, shows the shuffle icon in activeColor; SHUFFLE only
        // changes the tint to normalColor.
        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleBtn.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode.
     * @param mode the shuffle mode
     * @param message message to be displayed as toast (may be null to omit toast)
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // update local playlist as well as service playlist
        if (playlist != null)
        {
            // The local playlist is reshuffled each time SHUFFLE is chosen; switching to
            // SEQUENTIAL changes only the mode flag.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist sp;
        sp = audioService != null ? audioService.getPlaylist() : null;
        if (sp != null)
        {
            sp.shuffleMode = mode;
            // The service's playlist is reshuffled on its own only when it doesn't hold the same
            // tracks as the local one; otherwise only its mode flag changes. When both are the
            // same instance, it was already shuffled just above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !sp.isSameTracks(playlist))) sp.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                // Stored under PLAYLIST_MODE in the shared preferences file, where loadShuffleMode
                // reads it back, so the choice outlives this activity and applies to the next
                // playlist load.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Updates the repeat icon based on the repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF, and any unknown mode, shows the plain repeat icon in activeColor; ONE_TRACK
        // switches to the repeat-one icon, and ALL_TRACKS keeps the plain icon; both end up tinted
        // with normalColor.
        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImg.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImg.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImg.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     * @param mode the repeat mode
     * @param message message to be displayed as toast (may be null to omit toast)
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // set service repeat mode
        AudioService s = audioService;
        // The service gets the mode through its setter while the local playlist gets it through
        // its field, so both agree whether or not they share one instance.
        if (s != null) s.setRepeatMode(mode);

        // set local playlist mode
        Playlist lp = playlist;
        if (lp != null) lp.repeatMode = mode;

        // update UI
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                // Stored under REPEAT_MODE, where loadRepeatMode reads it back.
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Displays a dialog box.
     * @param msg the dialog message
     * @param listener the listener for OK and Cancel actions
     * @param cancelListener listener for cancellation event
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, and callers tell them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing the dialog with back or outside goes to
        // cancelListener instead.
        AlertDialog.Builder build = new AlertDialog.Builder(this).setMessage(msg);
        build.setPositiveButton(android.R.string.ok, listener);
        build.setNegativeButton(android.R.string.cancel, listener);
        build.setOnCancelListener(cancelListener);
        build.create().show();
    }

    /**
     * Attempts to set a sound (ringtone, etc.) from the specified track of the current playlist.
     * @param trackIndex the index of the track
     * @param type the type of sound (ringtone, notification sound, etc.)
     */
    private void setAsSound(int trackIndex, final int type)
    {
        // The checks run in order (storage mounted, playlist present, item found, not a live
        // stream, ringtone only on a phone), and each failure shows a toast and stops before the
        // service is started.
        if (isExternalStorageMounted() == false)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist p = playlist;
        if (p == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.hasIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // show error message and get out if item is a live stream
        if (item.source.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Devices without telephony can still set notification and alarm sounds; only the ringtone
        // is refused here.
        if (isPhone() == false && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // launch service to convert and set sound from item
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The service gets the item, the playlist folder and the RingtoneManager type.
        // SetRingtoneReceiver is registered in onStart for that service's RINGTONE_SET and ERROR
        // actions.
        intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

	/**
	 * Shows the track info for the specified item using the shoutcast result, if any.
	 */
	private void loadTrackInfo(final AudioItem item, final ShoutcastInfo result)
	{
		// The in-flight task and pending item are cleared first, so cancelling the loading dialog
		// afterwards has nothing left to cancel. The dialog work is posted to the handler so it
		// runs on the UI thread, whichever thread calls this.
		infoTask = null;
		pendingItem = null;
		if (handler == null) return;

		// do the work in the UI thread, removing "getting track info" dialog
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// remove "getting track info" dialog
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				// build metadata for shoutcast content
				if (result != null && result != ShoutcastInfo.none())
				{
					// build full title of item
					String cr = System.getProperty("line.separator");
					// A non-empty description is appended after a blank line. For example, item
					// title Radio and description Live show give "Radio", an empty line, then
					// "Live show".
					String title = result.getDescription();
					if (title.length() > 0) title = item.title + cr + cr + title;
					else title = item.title;

					// build shoutcast data
					trackInfoTitle = title;
					// An onlineStatus of 0 reads as offline and any other value as online; the
					// listener, peak, maximum and bitrate lines follow, one per line.
					trackInfoShoutcast = getString(result.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + cr +
							getString(R.string.metadata_peak_listeners, result.peakListeners) + cr +
							getString(R.string.metadata_max_listeners, result.maxListeners) + cr +
							getString(R.string.metadata_bitrate, result.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				// Streams have no artist, album or year here, so onPrepareDialog hides those
				// sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);

				isNewHtml(item.url);
			}
		});
	}

	// If this method returns true then the item must be set as pending
	// and associated html pending task must be executed for the item.
	private boolean isNewHtml(String url)
	{
		// A null URL never counts as new.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// Needs a bound cache service and a non-empty name; the name is resolved to a path by
		// cacheService.getItemPath before the file is checked.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Hands the loaded playlist to the service, keeping the service's current track.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while keeping the service's current track. If the
		// service already holds a playlist that differs from the current field, newPlaylist must
		// match it, or the method returns without handing anything over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist sp = audioService.getPlaylist();
			if (sp != null)
			{
				Playlist.reset();
				if (!sp.isEqual(playlist))
				{
					if (!sp.matches(newPlaylist)) return;

					// The service's own index is used only if it still points at the item the
					// service is playing. Otherwise the playing item is searched in newPlaylist,
					// first as an item and then by URL. For example, the service at index 4
					// playing X keeps 4 when item 4 is X, and otherwise takes X's position in
					// newPlaylist.
					int index = sp.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1) index = newPlaylist.indexOfUrl(current.url);
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one past the end, leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.hasIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The playback state is copied even when the index step was skipped because the
				// service's playlist equals the current field.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The service plays from the new instance from here on, starting at position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// used by onCreate() and the playlist manager receiver
	private void refreshAdapter()
	{
		// The adapter is created once; later calls only swap its playlist. Then the saved scroll
		// position is applied.
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591392125_a883e1b725));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// apply list position, if any to list view
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
            // Playback starts only if the service is active, or paused on a different playlist;
            // paused on this same playlist, the paused track is left alone. autoPlayTrack is
            // consumed even when nothing was played.
            if (autoPlayTrack >= 0)
            {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !sameAsService) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Returning here leaves autoPlayPending untouched, which is already false. Without
                // a playlist or a service, the flags stay set for playbackConnection to handle.
                if (!autoPlayPending) return;
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isActive() || audioService.isPaused() && !sameAsService) playTrack(0);
            }
            autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named file under a fixed name holds the mode preferences. The list position uses
		// getPreferences instead, a separate store tied to this activity class.
		return getSharedPreferences("com.solrivio.quran.uzbekmp3.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Precedence: saved preference, then the playlist's mode, then the service's, then OFF.
     * loadRepeatMode returns null only when no preferences object is available, because it
     * defaults the stored value to OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        // get user-defined repeat mode, if any
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same precedence as getEffectiveRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        // get user-defined shuffle mode, if any
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		// Defaults to SEQUENTIAL when nothing has been stored; a stored string that isn't a
		// ShuffleMode name makes valueOf throw.
		if (prefs != null) shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return shuffleMode;
	}

	private void restoreListPosition()
	{
		// restore last list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to the top of the list when no position has been saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		// get last list position
		int listIndex = 0;
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;

			// save last list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					// save position of top list item
					ed.putInt("listIndex", listIndex);

					// save playlist state
					if (playlist != null)
					{
						// The playback state and current track are written next to the scroll
						// position; restoreListPosition reads back only listIndex.
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	private void resetProgress()
	{
		// The seek bar is looked up again when onStop has cleared it.
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds a playlist matching this one, whatever its playback
		// state, so a service that is paused or stopped on this playlist also counts.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void setTrackTitleText(String text)
	{
		// Each of these setters caches its view on first use; onStop and playTrack set titleView
		// to null so the next call looks it up again.
		statusText = text;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(text);
	}

    private void applyThemeColors(int color)
    {
        // -1 means normalColor comes from the toolbar theme; without a toolbar theme it keeps its
        // previous value. activeColor is normalColor passed through ThemeUtils.tinted when a
        // toolbar theme exists, and otherwise equal to it.
        if (color == -1)
        {
            // take the color from the toolbar theme, if one is defined
            int tid = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (tid != 0)
            {
                normalColor = ThemeUtils.colorOf(ThemeUtils.themedContext(this, tid));
            }
        }
        else
        {
            normalColor = color;
        }
        activeColor = normalColor;
        int tid = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (tid != 0)
        {
            activeColor = ThemeUtils.tinted(ThemeUtils.themedContext(this, tid), normalColor);
        }

        // The transport buttons and the labels take normalColor, and the shuffle and repeat
        // indicators take activeColor until updateShuffleIcon and updateRepeatIcon set their
        // colors for each mode.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView titleLabel = (TextView)findViewById(R.id.track_title);
        if (titleLabel != null) titleLabel.setTextColor(normalColor);
        TextView timeLabel = (TextView)findViewById(R.id.time_current);
        if (timeLabel != null) timeLabel.setTextColor(normalColor);

        ImageView prevImg = (ImageView)findViewById(R.id.prev);
        if (prevImg != null) prevImg.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImg = (ImageView)findViewById(R.id.next);
        if (nextImg != null) nextImg.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) shuffleImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) repeatImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
        if (totalTimeLabel != null) totalTimeLabel.setTextColor(normalColor);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; a read-only mount or any other state makes setAsSound refuse.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/*
	 * Starts the refresh progress indicator so the user can tell that work
	 * is being done; if the menu item is not ready yet, it is started later.
	 */
	private void showRefreshAction()
	{
		// Without a menu item yet, the request is remembered, and onCreateOptionsMenu calls this
		// again once the item exists.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The remembered start is always dropped, so a later menu creation won't start a spinner
		// that was meant to be hidden.
		startProgressWhenReady = false;
	}

	private boolean isPhone()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE rules the
        // device out.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSystemSettings()
    {
        boolean result = true;
        // Before Android M the write-settings permission is not checked, so the result is always
        // true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * type is ACTION_RINGTONE, ACTION_NOTIFICATION_SOUND or ACTION_ALARM_SOUND (1 to 3), and it
     * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
     * to set. The pending fields carry the track index across the asynchronous request.
     */
    final private void requestStorageAndSetSound(final int type, final int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, the confirm dialog comes first, and the
            // permission is requested only after the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // explain first, then request the permission if the user agrees
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when OK is pressed; it still equals
                                // type unless a later request has replaced it in the meantime.
                                ActivityCompat.requestPermissions(Audioplayer_1591392125_a883e1b725.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // declined, drop the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // declined, drop the pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else
            {
                // request permission from user
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                // Maps the action constant to its RingtoneManager type; any other value sets
                // nothing, but the pending request is still cleared below.
                case ACTION_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case ACTION_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ACTION_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need in a dialog, then opens the system write-settings screen for this package
     * with request code 50. onActivityResult continues with the storage step if the permission was
     * granted, and a refusal or cancel drops the pending request.
     */
    final private void requestWriteSettingsAndSetSound(final int type, final int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solrivio.quran.uzbekmp3"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // declined, drop the pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // declined, drop the pending request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request 50 is handled here. A granted write-settings permission continues with
        // requestStorageAndSetSound, so the storage permission is checked next; the -1 guards keep
        // a request dropped by a dialog from being resumed.
        if (requestCode == 50)
        {
            if (canWriteSystemSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // not granted, drop the pending request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class sees every result, including request 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Helper method that gets the string label (i.e. human-readable text) for
     * the specified sound type.
     * @param type the sound type
     * @return the label
     */
    private String getSoundTypeLabel(int type)
    {
        int id = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types have labels; any other value throws, which
                // setAsSound relies on never happening.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

	private void updateProgressUi()
	{
		// The seek bar is looked up again on every call because onStop clears it. The first branch
		// runs only when the service holds this playlist; the seek range is then the track
		// duration in the same units as getProgress.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		// start updater if the service is playing
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			seekBar.setEnabled(true);

			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

                // update status text only if no custom status message is shown
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    // The service title replaces the shown text only when no text, the no_track
                    // text, or no cached title view is present, so an error message shown by the
                    // receiver stays visible.
                    setTrackTitleText(audioService.getCurrentTitle());
                }

				// A position or a duration of -1 is shown as 0:00.
				int pos = audioService.getProgress();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int total = audioService.getDuration();
				if (total != -1)
				{
					setTotalTimeText(TimeFormatter.format(total));
				}
				else
				{
					setTotalTimeText("0:00");
				}

				// progressUpdater is started only while audio is actually playing; it keeps itself
				// going from then on.
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				seekBar.setProgress(0);
			}

			// The listener is installed again on every call. A user drag seeks the service only
			// while it holds this playlist, but the time label follows the thumb in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			// Idle state: the seek bar is disabled, all labels reset to 0:00 and no_track, the
			// blinker stops and the rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sets the current item in the current playlist to the track
	 * with the specified index and starts playback of it.
	 * @param index the index of the track to play
	 */
	private void playTrack(int index)
	{
        // The local current index is set before the early return below, so the selection moves
        // even when there is no item or no service.
        if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		// The item is fetched from the adapter, so an index the adapter can't resolve starts
		// nothing.
		if (item == null || audioService == null) return;

		// configure service
		audioService.setPlaylist(playlist);
		// Every playTrack hands the service this playlist, replacing whatever it was playing.
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);

		// start service
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		// The index travels with the play intent; the service reads TRACK_INDEX to pick the track.
		intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
		startService(intent);

        // Nulled so the next setTrackTitleText call looks the title view up again.
        titleView = null;

		// get access to status
        if (serviceBound == false)
        {
            // The play intent itself is reused for binding when no bind exists yet; once bound,
            // the UI refreshes at once instead.
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateProgressUi();
        }
	}

	/**
	 * Saves the playlist the user is viewing so it can be restored later.
	 */
	private void savePlaylistState()
	{
		// The manager learns which playlist to save through the static setCurrentPlaylist, which
		// must run before startService. The file name matches the one startPlaylistLoad reads.
		Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392125_a883e1b725.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1591392125_a883e1b725_PlaylistManager.class);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392125_a883e1b725_playlist.json");
		Audioplayer_1591392125_a883e1b725_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    private void stopTitleBlink()
    {
        if (titleBlinker != null)
        {
            if (currentTimeView != null)
            {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

	/**
	 * Starts the playlist manager to expand the playlist.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392125_a883e1b725.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1591392125_a883e1b725_PlaylistManager.class);

		// A placeholder playlist with this screen's id, type, modes and source becomes the
		// manager's current playlist before the expansion starts.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audioplayer_1591392125_a883e1b725/playlist_17";
		expander.type = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.source = getClass().getName();
		Audioplayer_1591392125_a883e1b725_PlaylistManager.setCurrentPlaylist(expander.build());

		// The four resource array ids list the track files, titles, descriptions and types, which
		// the manager expands; SAVE_AFTER_EXPANDING asks it to write the result to the same JSON
		// file afterwards.
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591392125_a883e1b725_track_files);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591392125_a883e1b725_track_titles);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591392125_a883e1b725_track_descriptions);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591392125_a883e1b725_track_types);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392125_a883e1b725_playlist.json");
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner shows until the receiver's EXPANDED or ERROR_EXPANDING branch collapses it.
		showRefreshAction();
	}

	/*
	 * Starts the playlist manager to load the last saved playlist, if it is
	 * not older than the given age.
	 */
	private void startPlaylistLoad(final long maxAgeMillis)
	{
		Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392125_a883e1b725.PlaylistManager.action.LOAD", null, this,
				Audioplayer_1591392125_a883e1b725_PlaylistManager.class);
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392125_a883e1b725_playlist.json");
		// onCreate passes one day here, or 0 while track info is being restored; onRestart always
		// passes one day.
		intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public void onCreate(Bundle state)
	{
		// Sets up the controls, the list and the restored state, then picks the playlist source.
		// Binding and receiver registration wait for onStart.
		super.onCreate(state);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		// set activity title
		setToolbarTitle(R.string.Audioplayer_1591392125_a883e1b725_activity_title);

		// convert ViewStub to actual media controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The controls layout replaces the stub; NO_ID lets the inflated root keep the id from
			// its own layout instead of taking one from the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// get button references and add click listeners
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

		// setup recycler view for playlist
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, since -1 marks it as not yet set.
        if (themeId == -1) themeId = AppInfo.appTheme(this);

		// check if track info should be re-displayed
		boolean checkShowingTrackInfo = false;
		if (state != null)
		{
			// These keys must match the ones written in onSaveInstanceState.
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			checkShowingTrackInfo = showingTrackInfo;
			lastBadHtml = state.getString("LastBad7Html");
			pendingItem = state.getParcelable("GettingTrackInfo");
			// A saved pendingItem counts as track info being restored, which later sets the
			// saved-playlist age limit to 0.
			if (pendingItem != null) checkShowingTrackInfo = true;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			// set status text
			statusText = state.getString("StatusText");
			if (statusText != null) setTrackTitleText(statusText);

            // The spinner and refresh state come back from the bundle, so a recreated screen keeps
            // showing the refresh entry and the spinner.
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Autoplay from the launching intent happens only on a fresh start; after recreation the
		// saved state is used and autoPlayTrack stays -1.
		if (intent != null && state == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        autoPlayPending = false;

		// either get existing (in-progress) playlist...
		if (Audioplayer_1591392125_a883e1b725_PlaylistManager.isLoadingOrExpanding(this))
		{
			// the playlist manager calls us back when the playlist is ready
			if (state == null)
			{
				// The manager is already loading or expanding, and the receiver installs the
				// playlist when that finishes. On a fresh start the expansion flags are computed
				// here; after recreation they come from the bundle.
				playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392125_a883e1b725_track_types, R.array.Audioplayer_1591392125_a883e1b725_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the spinner; a plain load runs without one.
			if (Audioplayer_1591392125_a883e1b725_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		// ...or get saved playlist (if any), or make new playlist
		else
		{
			// An expandable track list goes through the manager; a plain one is built here at
			// once.
			playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392125_a883e1b725_track_types, R.array.Audioplayer_1591392125_a883e1b725_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// accept a saved playlist up to one day old unless track info is being restored
				long maxAgeMillis = !showingTrackInfo && !checkShowingTrackInfo ? 86400000L : 0L;
				startPlaylistLoad(maxAgeMillis);
			}
			else
			{
				// Builds the playlist directly from the four resource arrays, with the saved modes
				// and this class name as source, and shows it without going through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audioplayer_1591392125_a883e1b725/playlist_17";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audioplayer_1591392125_a883e1b725_track_files, R.array.Audioplayer_1591392125_a883e1b725_track_titles,
								R.array.Audioplayer_1591392125_a883e1b725_track_descriptions, R.array.Audioplayer_1591392125_a883e1b725_track_types);
				tracks.type = Playlist.PlaylistType.AUTOMATIC;
				tracks.shuffleMode = getEffectiveShuffleMode();
				tracks.repeatMode = getEffectiveRepeatMode();
				tracks.source = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		}

		// Volume keys adjust the music stream while this screen has focus.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// initialize UI elements
		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The display rotation is recorded at creation time.
		Display dis = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (dis != null) lastRotation = dis.getRotation();
		final int defaultBackgroundColor = -1; // use the toolbar theme color
		// -1 means the colors come from the toolbar theme until onToolbarSwatchReady supplies a
		// foreground color.
		applyThemeColors(defaultBackgroundColor);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the audio service
		if (!serviceBound && !bindRequested)
		{
			// The START intent binds explicitly to AudioService, and BIND_AUTO_CREATE creates the
			// service if it isn't running yet.
			bindRequested = true;
			Intent intent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; onStop unregisters and nulls them, which
		// lets the next onStart register them again.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");
			filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392125_a883e1b725.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392125_a883e1b725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392125_a883e1b725.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392125_a883e1b725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392125_a883e1b725.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// If the bind hasn't completed yet, onServiceConnected runs this refresh again once the
		// service is available.
		updateProgressUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are reloaded: an EXPANDED status triggers a new expansion, and
		// a SAVED status reloads the saved file if it is at most one day old.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audioplayer_1591392125_a883e1b725_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
        super.onResume();
	}

	@Override
	public void onPause()
	{
        super.onPause();
		// The scroll position and playlist state are saved whenever the screen leaves the
		// foreground.
		saveListPosition();
		resumedFromRetain = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark again.
		resumedFromRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate. The scroll offset is taken from the live
        // dialog only while the track info is showing; otherwise onCreate reads 0.
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && Audioplayer_1591392125_a883e1b725_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylistState();
		}

        if (cacheTask != null)
        {
            // cancel(true) sets the task's cancelled flag, which its loop checks on every item,
            // and may interrupt it.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
		{
			// Unbinding resets both flags, so the next onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
            bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
            broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
		if (playlistReceiver != null)
		{
            broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        // The cached views are dropped, so the lookup helpers and updateProgressUi find them again
        // after a restart.
        titleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a rebuilt menu won't restart the spinner.
		hideRefreshAction();
	}

    @Override
    public void onDestroy()
    {
        // A running track info task is cancelled and the pending item dropped before the activity
        // goes away; the service reference is released as well.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
	    audioService = null;
	    super.onDestroy();
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Shows the ads in the content area again once the delayed ad load completes.
		AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 keeps the controls' current color; the foreground always goes to
		// applyThemeColors, where -1 again means the toolbar theme color.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action enabled, Share is always shown on the toolbar with its icon;
		// otherwise the entry is removed from the menu.
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh entry is kept only when needed, and a spinner request made before the menu
		// existed is started now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The submenu check marks follow the effective modes each time the menu opens, so changes
		// made with the toolbar buttons show up here.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		// handled set to false hands the item on to the base class; the shuffle entries change the
		// mode and are still passed on.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the playlist is expanded again, so
				// refreshAdapter can restore it afterwards.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				// The repeat entries act only when a playlist exists; otherwise they are passed to
				// the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
			{
				// With a track in the service, the text is listening_to with the service's title
				// (skipped when it is no_track) plus the URL for named items. Otherwise
				// describeNowPlaying is used for the local current item, and an empty result falls
				// back to the app title.
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isNamed())
					{
						if (text.length() > 0) text = text + " ";
						text = text + current.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeNowPlaying(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.appTitle(this, themeId)) : text;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				// Stop is sent to the service only when one is bound, but the item counts as
				// handled either way.
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request codes are the ACTION constants that requestStorageAndSetSound passed to
		// requestPermissions. On a grant the remembered track gets the matching sound type; a
		// denial sets nothing.
		switch (requestCode)
		{
			case ACTION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case ACTION_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ACTION_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every result, including unrelated codes.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Called when a context menu item has been selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Returns true to consume the selection unless the base class handles it.
		boolean result = true;

		int id = item.getItemId();
        // -1 marks items not built by onCreateItemContextMenu and goes to the base class.
        // Otherwise the group id is the action and the item id the playlist position.
        if (id == -1)
		{
			result = super.onContextItemSelected(item);
		}
		else
		{
			int type = item.getGroupId();
			switch (type)
			{
				case ACTION_RINGTONE:
					if (showRingtoneMenu)
                    {
                        // Without write-settings permission, the flow first goes through the
                        // system settings screen, and the storage permission is checked afterwards
                        // in onActivityResult.
                        if (canWriteSystemSettings())
                        {
                            requestStorageAndSetSound(ACTION_RINGTONE, id);
                        }
                        else
                        {
                            requestWriteSettingsAndSetSound(ACTION_RINGTONE, id);
                        }
                    }
					break;

                case ACTION_NOTIFICATION_SOUND:
                    if (showNotificationMenu)
                    {
                        if (canWriteSystemSettings())
                        {
                            requestStorageAndSetSound(ACTION_NOTIFICATION_SOUND, id);
                        }
                        else
                        {
                            requestWriteSettingsAndSetSound(ACTION_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;

                case ACTION_ALARM_SOUND:
                    if (showAlarmMenu)
                    {
                        if (canWriteSystemSettings())
                        {
                            requestStorageAndSetSound(ACTION_ALARM_SOUND, id);
                        }
                        else
                        {
                            requestWriteSettingsAndSetSound(ACTION_ALARM_SOUND, id);
                        }
                    }
                    break;

                case ACTION_SHARE:
                    if (showShareMenu)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            // The share text is built by describeNowPlaying and falls back to the
                            // app title if it comes back empty.
                            AudioItem item1 = playlist.getItem(id);
                            if (item1 != null)
                            {
                                String url = describeNowPlaying(item1);
                                if (url.length() == 0) url = getString(R.string.listening_to, AppInfo.appTitle(this, themeId));

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;

				case ACTION_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null)
						{
							// pendingItem must be set before showDialog, because onPrepareDialog
							// reads it to choose and start the lookup.
							pendingItem = item1;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				// Only cacheable items that aren't live streams qualify. Two PendingIntents get
				// fresh request codes from RequestCodes.next(): one wraps the manager's load
				// intent for the saved playlist, and the other plays track id with the playlist
				// source name, the manager prefix and the title.
				case ACTION_CACHE_PLAY:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null && item1.isCacheable() && !item1.source.isLive())
						{
							int reqCode = RequestCodes.next();
							Playlist p = playlist;
							String title = item1.title;

							// intent that plays the item once it is cached
							Intent autoPlayIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", id);
							autoPlayIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
							if (p != null)
							{
								autoPlayIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", p.sourceName);
							}
							autoPlayIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX",
									Audioplayer_1591392125_a883e1b725_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								autoPlayIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", title);
							}
							Intent loadIntent = Audioplayer_1591392125_a883e1b725_PlaylistManager.createLoadIntent(this,
									"Audioplayer_1591392125_a883e1b725_playlist.json");
							autoPlayIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							// The play PendingIntent is handed to the download, directly to a
							// bound cache service or through a DOWNLOAD intent with AUTOPLAY set;
							// a null PendingIntent is reported as a failure to start the audio
							// service.
							PendingIntent cachePending = PendingIntent.getService(this, reqCode, autoPlayIntent, 0);
							if (cachePending != null)
							{
								if (cacheService != null)
								{
									cacheService.downloadFile(item1.url, false, true, cachePending);
								}
								else
								{
									Intent service = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									service.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", item1.url);
									service.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true);
									service.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", cachePending);
									startService(service);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case ACTION_CACHE_START:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null && item1.isCacheable() && !item1.source.isLive())
						{
							// Without a bound cache service, the download is requested with
							// AUTOPLAY false, so the file is only cached and not played.
							if (cacheService == null)
							{
								Intent service = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", item1.url);
								service.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);
								startService(service);
							}
							else
							{
								cacheService.download(item1.url);
							}
						}
					}
					break;

				case ACTION_CACHE_STOP:
					// A download can be cancelled only through a bound cache service; otherwise
					// the choice does nothing.
					if (playlist != null && cacheService != null)
					{
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null) cacheService.cancelDownload(item1.url);
					}
					break;

				// Play and Play later both start the track at once.
				case ACTION_PLAY:
				case ACTION_PLAY_LATER:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case ACTION_PAUSE:
					// Pause and Stop act only when this playlist is the service's and the row is
					// playable, so they never touch another playlist's playback.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent sintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(sintent);
					}
					break;

				case ACTION_STOP:
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent sintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(sintent);
					}
					break;

				// On the service's playlist the track seeks to 0 and its cached progress is
				// zeroed. On any other playlist only the cached progress is zeroed, which needs a
				// bound cache service. The rows are redrawn only when something changed.
				case ACTION_RESET:
					if (audioService != null && playlist != null)
					{
						boolean updateUI = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(id))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) cacheService.setItemProgress(playlist.getItemUrl(id), 0);
							updateUI = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getItemUrl(id), 0);
							updateUI = true;
						}
						if (updateUI)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;

				case ACTION_CACHE_RESET:
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(id);
						if (item1 != null)
						{
							// Deletion goes through a DELETE intent when no cache service is
							// bound, otherwise through the service directly.
							if (cacheService == null)
							{
								Intent service = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", item1.url);
								startService(service);
							}
							else
							{
								cacheService.deleteFile(item1.url);
							}
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}

		// True:	consume the menu event; no further processing.
		// False:	allow menu event to be processed as normal
		return result;
	}

	/**
	 * Fills the track info dialog or starts loading the track info.
	 * @param id the dialog ID
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs each time a managed dialog is shown: the info dialog is filled from the trackInfo
		// fields, and the loading dialog starts the lookup for pendingItem.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (this.showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					String title;
					// A null or empty title is shown as track_has_no_title.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) title = getString(R.string.track_has_no_title);
					else title = trackInfoTitle;
					titleView.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each of the five sections (artist, album, year, shoutcast, description) shows
				// its heading, divider line and text only when its value is non-empty, and hides
				// all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling right away could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
                        }
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams query stream metadata, unless this URL is the one recorded in
				// lastBadHtml, in which case the dialog opens at once with no stream data.
				if (item.source.isLive())
				{
					// load shoutcast metadata unless this URL failed before
					if (isNewHtml(item.url))
					{
						pendingItem = item;
						StreamInfoTask.DownloadCallback listener = new StreamInfoTask.DownloadCallback()
						{
							@Override
							public void onInfo(ShoutcastInfo result)
							{
								loadTrackInfo(item, result);
							}
						};
						// The task is kept in infoTask so cancelling the loading dialog or
						// destroying the activity can cancel it.
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(new String[] { item.url });
					}
					else
					{
						loadTrackInfo(item, ShoutcastInfo.none());
					}
					return;
				}

				pendingItem = item;
				// Shared by the asset and file lookups. It fills the fields, falling back to the
				// item's title and empty details when no metadata came back, then swaps the
				// loading dialog for the info dialog on the UI thread.
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo metadata)
					{
						infoTask = null;

						if (metadata != null)
						{
							trackInfoTitle = metadata.title;
							// An empty metadata title is replaced by the item's own title.
							if (trackInfoTitle.length() == 0) trackInfoTitle = item.title;
							trackInfoArtist = metadata.artist;
							trackInfoAlbum = metadata.album;
							trackInfoYear = metadata.year;
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
						}

						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						pendingItem = null;
						showingTrackInfo = true;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				// Assets are read through a file descriptor from the AssetManager; everything else
				// is handed to FileInfoTask by URL.
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					infoTask = task;
					try
					{
						String filename = item.url;
						String assetPath;
						// The path joins the playlist folder and the item URL; for example, folder
						// f and URL a.mp3 give f/a.mp3, and an empty or null folder gives just
						// a.mp3.
						if (playlist.folder == null || "".equals(playlist.folder))
							assetPath = filename;
						else
							assetPath = playlist.folder + "/" + filename;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					}
					catch (IOException e)
					{
						// When the asset can't be opened, the info dialog still opens with the
						// item's title and description and no metadata.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
					return;
				}

				FileInfoTask task = new FileInfoTask(listener);
				infoTask = task;
				task.execute(new String[] { item.url });
				return;
			}

			// No pending item, for example after a cancel: the loading dialog is just removed.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Creates the dialogs that this activity may show.
	 * @param id the dialog ID
	 * @return the dialog
	 */
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds each dialog once; removeDialog discards it, so the next showDialog builds it
		// again.
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		LayoutInflater inflater = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								// OK and cancel both clear showingTrackInfo, so the dialog is not
								// treated as open when the state is saved.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops a running lookup and drops its item; with no running
						// task the cancel changes nothing here.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	// ============================================================================================
	// Private Inner Class
	// ============================================================================================

	/**
	 * Brings the cache state of the playlist items in line with the files
	 * present and the playback state of the service.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * The activity whose playlist, cache service and audio service the task reads; every
		 * access in doInBackground goes through it.
		 */
		Audioplayer_1591392125_a883e1b725 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			// Walks the playlist once and returns whether any cache entry changed; cancellation is
			// checked at the top of each iteration, so cancel(true) ends the walk early.
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
                // cacheOffline decides whether downloaded files stay marked finished; autoCache
                // decides whether QUEUED entries are downloaded.
                boolean cacheOffline = CachePolicy.keepDownloaded();
                boolean autoCache = CachePolicy.downloadQueued();

                if (activity.audioService != null)
                {
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // playing item in the comparison below.
                    AudioItem playItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.url;
                        boolean same = item.isSame(playItem);
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem file = activity.cacheService.getItem(url);
                            if (file.finished)
                            {
                                // A finished entry loses its finished mark when the policy is off
                                // or its file has gone.
                                if (!cacheOffline || !activity.isCachedFilePresent(file.path))
                                {
                                    activity.cacheService.setItemFinished(url, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // A downloaded but unfinished entry becomes finished only when the
                                // policy is on and its file exists; otherwise it drops back to
                                // NONE.
                                if (file.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheOffline && activity.isCachedFilePresent(file.path))
                                    {
                                        activity.cacheService.setItemFinished(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = file.state;
                            // Queued entries are downloaded only while autoCache is on, and never
                            // for live or uncacheable items.
                            if (autoCache && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.source.isLive())
                                {
                                    activity.cacheService.download(item.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !same))
                            {
                                // Entries still marked PLAYING or STREAMING are set to STOPPED
                                // unless they are the item the service plays from this playlist.
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The item being played gets STREAMING or PLAYING while playback runs, and
                        // PAUSED while paused; a stopped service changes nothing here.
                        if (playing && same)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.cacheService.setItemStatus(url, state);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the finished and downloaded marks are reconciled;
                    // playback states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.url;
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem file = activity.cacheService.getItem(url);
                            if (file.finished)
                            {
                                if (!cacheOffline || !activity.isCachedFilePresent(file.path))
                                {
                                    activity.cacheService.setItemFinished(url, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                if (file.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheOffline && activity.isCachedFilePresent(file.path))
                                    {
                                        activity.cacheService.setItemFinished(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

            return changed;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The rows are redrawn only when the walk changed something and the task wasn't
			// cancelled.
			if (!isCancelled() && (Boolean)result && activity.recyclerView != null)
            {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
            }
		}
	}
}
