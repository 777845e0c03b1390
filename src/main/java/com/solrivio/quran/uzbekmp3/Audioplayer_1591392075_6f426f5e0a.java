/*
 * Shows one audio playlist in a RecyclerView under a bar of transport controls, and drives
 * playback by sending intents to AudioService while staying bound to it for live state. The
 * playlist is either built from resource arrays in onCreate or, when it needs expansion, loaded or
 * expanded by the playlist manager service. That service's local broadcasts replace the playlist
 * field and hand it to the playback service. Controls act on the service only while
 * isPlaylistActive finds the two playlists matching. Binding and three receivers start in onStart
 * and end in onStop, and shuffle and repeat modes persist in shared preferences.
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

/**
 * Serves as the click listener for the play, pause, prev, next, shuffle and repeat buttons wired
 * in onCreate. Through the two PlaylistAdapter interfaces it also receives row taps in onItemClick
 * and builds row context menus in onCreateItemContextMenu. The adapter is constructed in
 * refreshPlaylistView with this activity passed three times.
 */
public class Audioplayer_1591392075_6f426f5e0a extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Passed to setInflatedId for the controls ViewStub. -1 equals View.NO_ID, so the inflated
     * layout keeps the id its own root declares instead of being given a new one.
     * onToolbarSwatchReady later looks the controls up by R.id.music_controls, which finds them
     * only if that root carries it.
     */
    private static final int MUSIC_CONTROLS_VIEW_ID = -1;
    /**
     * Id stamped on each playlist this activity builds: the resource-built one in onCreate and the
     * shell handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_KEY = "Audioplayer_1591392075_6f426f5e0a/playlist_5";
    /**
     * Playlist file name used by every manager request here: load, save and expand, plus the
     * pending load intent attached to download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1591392075_6f426f5e0a_playlist.json";
    /**
     * Per-activity cache state file. The cache connection first calls mergeAndDeleteFile on the
     * shared audio_cache.dat and then switches the service to this name.
     */
    private static final String CACHE_STATE_FILENAME = "Audioplayer_1591392075_6f426f5e0a_cache.dat";
    /**
     * This store holds only the shuffle and repeat modes. Scroll index, player state and current
     * track go to getPreferences instead, which Android keys by activity class, so the two sets
     * live in separate files.
     */
    private static final String SHARED_PREFS_NAME = "com.solrivio.quran.uzbekmp3.AudioActivity";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in
     * onCreate. onRestoreInstanceState only delegates, so any new key must be read in onCreate.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Intent extra holding a track index to start automatically. It is read only when onCreate
     * runs without saved state, so a rotation does not start the track again.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

    // Context menu groups; the first ones double as permission request codes.
    private static final int SET_RINGTONE_GROUP = 1;
    private static final int SET_NOTIFICATION_SOUND_GROUP = 2;
    private static final int SET_ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int DISCARD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int RESUME_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESET_GROUP = 18;
    private static final int DELETE_GROUP = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It stays
     * apart from the group values 1 to 3, which serve as runtime permission request codes in
     * onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Managed dialog ids for showDialog. The context menu opens PROGRESS_DIALOG, onPrepareDialog
     * starts the lookup for pendingTrack, and the result replaces it with TRACK_INFO_DIALOG. The
     * values overlap menu group values, but dialog ids and group ids are separate namespaces.
     */
    protected static final int TRACK_INFO_DIALOG = 2;
    protected static final int PROGRESS_DIALOG = 3;

    /**
     * Sent as the PLAYER_TYPE extra with the play, start and download-and-play intents to
     * AudioService.
     */
    private static final int PLAYER_TYPE = 0;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch colour other than -1; it is also painted as the music controls
     * background.
     */
    private int swatchColor;

    /**
     * Obtained in onCreate. onStart and onStop register and unregister the three receivers through
     * it, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Whether the options menu keeps its refresh item. It is set true when the playlist needs
     * expansion and is restored from saved state.
     */
    private boolean refreshNeeded;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Activity-side playlist. It can be replaced by the service's matching copy on connect, or by
     * the manager's playlist when a load or expansion broadcast arrives, so other code must not
     * keep an older reference to it.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioServiceReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;

    /**
     * Stays -1 until onCreate fills it from AppInfo.appTheme; it is passed to AppInfo.appTitle
     * when share text falls back to the app title.
     */
    int appNameId = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Starting tints only. applyThemeColors replaces activeColor from the toolbar theme or the
     * swatch and derives inactiveColor from it. The mode icons use one or the other depending on
     * the mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bindService call
     * still waiting, so onStart and playTrack do not bind twice. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * Feature switches for the track context menu. The ringtone, notification and alarm entries
     * are added and acted on only when their flag is true. Share is on by default, and
     * shareOptionVisible decides whether the toolbar share item stays.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;

    /**
     * Bound playback service. It is null before the connection and after onDestroy, so each use
     * checks it first.
     */
    private AudioService audioService;

    /**
     * One connection serves both bindService calls, in onStart and in playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. The code below allows a null
            // audioService and treats the playlist as active only once it is set.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the controls against whatever playlist the service already holds, before
            // the two playlists are reconciled below.
            updateControls();

            // Restarts the blinking time display when a reconnect finds our playlist paused in the
            // service.
            if ((audioService != null) && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // Hand our playlist to the service, or adopt the service's copy of it.
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no service playlist, or an empty one, ours becomes the queue from position
                // 0 without autoplay. Otherwise ours is replaced by the service's copy, but only
                // when they match, so the current index and state the service holds show in the
                // list. A non-matching service playlist keeps playing, and isPlaylistActive stays
                // false for this screen.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Pending autoplay runs once here and is then cleared. An AutoPlayTrack extra of 3
                // plays index 3 and also clears playOnLoad, so track 0 cannot start afterwards.
                // Without an extra, playOnLoad starts index 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }

            // Shuffle and repeat icons are redrawn last, after playlist may have been swapped for
            // the service's copy.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService and bindRequested keep their values
            // until onStop or onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheConnection pendingLoader;

    /**
     * Connection for AudioCacheService. While cacheService is set, the context menu's download,
     * discard, reset and delete actions call it directly instead of going through startService
     * intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.mergeAndDeleteFile("audio_cache.dat");
            cacheService.switchFile(CACHE_STATE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The pending loader is dropped together with the connection.
            pendingLoader = null;
        }
    };

    /**
     * playlistExpandable means the playlist must come from the manager rather than the resource
     * arrays. playOnLoad asks to start track 0 once both a playlist and the service are ready.
     * refreshItem is the refresh menu item, or null when that item was removed.
     */
    private boolean playlistExpandable;
    private boolean playOnLoad;
    private MenuItem refreshItem;

    /**
     * Flipped on each blinker tick; its current value decides whether the next tick shows or hides
     * the time.
     */
    private boolean titleVisible = false;

    // Toggles the current time display on and off while playback is paused.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Ticks that run before setCurrentTimeText has looked up the time view do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted from task callbacks therefore run on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays, rescheduling itself through the seek bar. It
     * stops rescheduling once playback stops. onStop nulls progressBar, so a pending run then
     * returns early.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar == null) {
                return;
            }

            int position = audioService.getProgress();
            // A position of -1 means none. SeekBar clamps the negative value to its minimum, and
            // the label shows 0:00.
            if (position != -1) {
                progressBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                progressBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra, or -1 when nothing should start. It is consumed by
     * the service connection or by refreshPlaylistView, whichever first has both a playlist and
     * the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Re-syncs every control with the service, looking the seek bar up again each time because
     * onStop nulls it. With our playlist active, the bar gets the track duration as its maximum,
     * the current position and both time labels. The progress poller restarts while playing, and
     * user drags seek the service. Otherwise the bar is disabled and zeroed, both times read 0:00,
     * the title shows the no-track text, blinking stops and the rows redraw.
     */
    private void updateControls() {
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's title is taken only when no title view is cached, no title is
                    // stored, or the stored one is the no-track text. playTrack clears
                    // trackTitleView to force this; otherwise a title set by a broadcast is kept.
                    if ((trackTitleView == null) || (trackTitle == null) || trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getCurrentTitle());
                    }

                    String timeText;
                    int position = audioService.getProgress();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        progressBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    // position is reused for the duration here, and -1 again shows 0:00.
                    position = audioService.getDuration();
                    if (position != -1) {
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user count, so setProgress calls from the poller or
                        // from broadcasts never seek the service. The seek is skipped if the
                        // playlist stopped being active while this listener stayed attached, but
                        // the time label still follows the thumb.
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and our playlist is the
     * service's. For example, a service playing another playlist passes true here but still gets
     * the play button. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean mode = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides whether this screen controls playback: the service is bound, we have a playlist, and
     * Playlist.matches accepts the service's playlist. While it is false, the service receiver
     * ignores all broadcasts, and prev and next fall back to moving the local selection.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Keeps the last text given to setTrackTitleText even when the view is missing.
     * updateControls, the service receiver and onSaveInstanceState all read it.
     */
    private String trackTitle;
    private TextView trackTitleView;

    /**
     * Stores the text first, then shows it if the view can be found. The view is cached after the
     * first successful lookup.
     */
    private void setTrackTitleText(String text) {
        trackTitle = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private TextView currentTimeView;

    /**
     * Both time setters look their view up lazily and skip silently when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private TextView totalTimeView;

    /**
     * trackInfoView is inflated anew whenever TRACK_INFO_DIALOG is created. The trackInfo strings
     * are filled by setTrackInfo and saved across recreation, and trackInfoScrollY restores the
     * dialog's scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrack is the item whose info PROGRESS_DIALOG waits for; it is saved in the Bundle so
     * the lookup starts again after recreation. trackInfoTask is the running lookup, cancelled
     * when the progress dialog is cancelled and in onDestroy.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL that isNewHtml compares against; when a live item's URL equals it, the stream
     * info download is skipped. volatile makes a write from another thread visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog should be showing. onPrepareDialog fills the dialog only
     * then, and both its OK button and cancel clear the flag.
     */
    boolean showingTrackInfo;

    /**
     * Sound action (group 1 to 3) and track position waiting on a permission step; -1 in both
     * means nothing waits. The deny, cancel and completion paths reset both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionValue = -1;

    /**
     * Set when the refresh spinner was requested before refreshItem existed. onCreateOptionsMenu
     * starts the spinner then, and startRefreshProgress clears the flag once it can act.
     */
    private boolean progressWhenReady;

    /**
     * Reused so quick repeated mode toggles replace the message on screen.
     */
    private Toast toast = null;

    /**
     * Starts track i of our playlist. The current index is set first, then the item is fetched
     * through the adapter; nothing more happens if the adapter or the service is missing. The
     * service receives our playlist, then a play intent carries the index. If the activity is not
     * bound yet, the same intent is used to bind and onServiceConnected refreshes the controls;
     * otherwise updateControls runs now.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(i) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", i);
            startService(intent);

            // Dropping the cached title view makes the next updateControls take the title from the
            // service, since its check treats a null trackTitleView as having no title shown.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only when the shared checker accepts this activity for
        // "material".
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returning from the system write-settings screen, the decision comes from canWriteSettings
     * rather than resultCode. If writing is now allowed and a sound action waits, it moves on to
     * the storage permission step; otherwise the pending action is forgotten.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionValue != -1)) {
                    setSoundIfPermitted(pendingPermissionType, pendingPermissionValue);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the transport bar. Play hands our playlist to the service even if it holds another
     * one, starting at our current index (0 without a playlist). Pause and stop go to the service
     * as intents. Prev and next use the service only when our playlist is active; otherwise they
     * move the local current index and redraw. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // With another playlist playing, prev only moves the local current index. Nothing
                // plays until play is pressed, which then starts from that index.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from getShuffleMode, which prefers the saved preference over the playlist
            // field, so the icon, the menu and this toggle agree.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Three presses starting
            // from OFF return to OFF, with a toast at each step.
            switch (repeatMode) {

                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Entries from onCreateItemContextMenu carry the track position as item id and the action as
     * group id, and an id of -1 goes straight to the base class. Track info stores the item in
     * pendingTrack and shows PROGRESS_DIALOG, whose onPrepareDialog starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == TRACK_INFO_GROUP) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    pendingTrack = track;
                    showDialog(PROGRESS_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {

            // Setting a sound takes up to two permission steps. From API level M, the system
            // write-settings grant is requested through a dialog and the settings screen. The
            // storage runtime permission then follows inside setSoundIfPermitted.
            case SET_RINGTONE_GROUP:
            {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundIfPermitted(SET_RINGTONE_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_GROUP, position);
                    }
                }
                break;
            }

            case SET_NOTIFICATION_SOUND_GROUP:
            {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundIfPermitted(SET_NOTIFICATION_SOUND_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_GROUP, position);
                    }
                }
                break;
            }

            case SET_ALARM_GROUP:
            {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundIfPermitted(SET_ALARM_GROUP, position);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_GROUP, position);
                    }
                }
                break;
            }

            case SHARE_GROUP:
            {
                // Shares plain text through ACTION_SEND, built by formatTrackTitle, falling back
                // to the listening-to text with the app title when that text is empty. Toasts
                // report a missing item or playlist.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String postMessage = formatTrackTitle(track);
                            if (postMessage.length() == 0) {
                                postMessage = getString(R.string.listening_to, AppInfo.appTitle(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, postMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Only cacheable, non-live tracks qualify. A PendingIntent is built that plays this
            // index in AudioService and carries the playlist id, the manager's action prefix, the
            // title, and a nested PendingIntent that reloads PLAYLIST_FILENAME. The cache
            // downloads the URL and fires that intent. A bound cache service gets the call
            // directly; otherwise a DOWNLOAD intent with AUTOPLAY extras starts it.
            case DOWNLOAD_AND_PLAY_GROUP:
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isCacheable() && !track.source.isLive()) {
                        // Each PendingIntent gets its own code from RequestCodes.next().
                        // PendingIntent matching ignores extras, so with flags of 0 an equal
                        // request code on the same intent would return an earlier one still
                        // holding its old track index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1591392075_6f426f5e0a_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1591392075_6f426f5e0a_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME);
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(track.url, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Downloads without playing, under the same cacheable and non-live rule. An unbound
            // cache service is started by intent with AUTOPLAY false.
            case DOWNLOAD_GROUP:
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isCacheable() && !track.source.isLive()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", track.url);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(track.url);
                        }
                    }
                }
                break;
            }

            // Discard needs a bound cache service; unlike download and delete, it has no intent
            // path.
            case DISCARD_GROUP:
            {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;
            }

            // Play and resume both go through playTrack for the selected row.
            case PLAY_GROUP:
            case RESUME_GROUP:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when our playlist is the service's and the position is
            // playable. The intent goes to whatever track the service has, not specifically to the
            // selected row.
            case PAUSE_GROUP:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case STOP_GROUP:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Reset clears the row's saved progress. When the row is in the active playlist and
            // playable, the service also seeks to 0. Otherwise only the cache entry is reset, and
            // only if the cache service is bound. The rows redraw only when something changed.
            case RESET_GROUP:
            {
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUrl(position), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUrl(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file, either directly through a bound cache service or through a
            // DELETE intent.
            case DELETE_GROUP:
            {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", track.url);
                            startService(intent);
                        } else {
                            cacheService.deleteFile(track.url);
                        }
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's. Turning shuffle on reorders our
     * playlist; the service's playlist is reshuffled only when there is no local playlist or
     * isSameTracks(playlist) is false. The mode is then shown, committed to preferences
     * synchronously, and announced only for a non-empty msg. Options menu callers pass null to
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if ((playlist == null) || !servicePlaylist.isSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Follows the same pattern for repeat: the service through setRepeatMode, then our playlist's
     * field, the icon and the preference, then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Creates one Toast lazily and swaps its text, so a new message replaces the one on screen
     * instead of queuing behind it. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which. cancelListener runs when the
     * dialog is dismissed by back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second permission step. The pending pair is recorded first because the answer may arrive
     * later. Without the storage permission, either a rationale dialog asks before requesting or
     * the request goes out at once, using the group as request code so onRequestPermissionsResult
     * can pick the sound type. With the permission, the matching setSound runs now and the pending
     * pair is cleared.
     */
    private void setSoundIfPermitted(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPermissionValue = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Uses the recorded group as request code; it holds the same value
                                // that came in as requestCode.
                                ActivityCompat.requestPermissions(Audioplayer_1591392075_6f426f5e0a.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            } else {
                                pendingPermissionType = -1;
                                pendingPermissionValue = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionValue = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode) {
            case SET_RINGTONE_GROUP:
                setSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND_GROUP:
                setSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_GROUP:
                setSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionValue = -1;
    }

    /**
     * First permission step. It records the pending action, then a confirm dialog opens the system
     * screen that manages write settings for this package. The answer returns in onActivityResult
     * under WRITE_SETTINGS_PERMISSION_REQUEST; declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPermissionValue = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solrivio.quran.uzbekmp3"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                    } else {
                        pendingPermissionType = -1;
                        pendingPermissionValue = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionValue = -1;
                }
            });
    }

    /**
     * Checks run in order, and the first failure shows a toast and stops: external storage
     * mounted, a playlist present, a valid index, not a live stream, and, for ringtones only, a
     * phone radio. The work itself is done by SetRingtoneService, given the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setSound(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range position gets the could-not-get toast instead of reaching getItem.
        AudioItem item = playlist.hasIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasCellularPhone() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Only TYPE_ALARM, TYPE_RINGTONE and
     * TYPE_NOTIFICATION are accepted and any other value throws IllegalArgumentException; setSound
     * only passes those three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Settings.System.canWrite exists from API level M; earlier releases need no separate grant,
     * so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE means none, which
     * hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The saved preference wins. The playlist, then the service, then SEQUENTIAL are used only
     * when no preferences object comes back. getRepeatMode below uses the same order with OFF as
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Redraws both indicators from the resolved modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Shuffle off sets the plain shuffle drawable, tinted inactiveColor. Shuffle on only retints
     * the current drawable with activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {

                case SEQUENTIAL:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable.
     * ONE_TRACK and ALL_TRACKS end tinted activeColor; OFF and anything else are tinted
     * inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {

                case OFF:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

            }
        }
    }

    /**
     * Derives the control colours. A color of -1 means activeColor comes from the toolbar theme,
     * keeping its previous value if the theme does not resolve; any other value is used as is.
     * inactiveColor starts equal to activeColor and becomes a tinted variant when the theme
     * resolves. Shuffle and repeat are tinted inactive here whatever their mode, until
     * updateShuffleIcon or updateRepeatIcon runs again.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.colorOf(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.tinted(ThemeUtils.themedContext(this, themeId), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A swatch of -1 leaves swatchColor and the controls background unchanged. The heavy-object
     * colour always goes to applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int heavyObjectColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(heavyObjectColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591392075_6f426f5e0a_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row tap starts
     * that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * TRACK_INFO_DIALOG inflates a fresh trackInfoView each time it is created, and its OK button
     * and cancel clear showingTrackInfo. PROGRESS_DIALOG is indeterminate. Cancelling it stops the
     * running lookup and removes the dialog, so the next showDialog builds and prepares a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            case TRACK_INFO_DIALOG:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                         setView(trackInfoView).
                         setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int btn){
                                 showingTrackInfo = false;
                             }
                          }).
                         setOnCancelListener(new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialog) {
                                 showingTrackInfo = false;
                             }
                          }).
                         create();
                break;
            }

            case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(PROGRESS_DIALOG);
                            }
                        }
                    });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }

        }

        return dialog;
    }

    /**
     * Android calls this each time a managed dialog is shown. For track info it fills the title,
     * falling back to the no-title text. Artist, album, year, stream statistics and description
     * each show heading, divider and text together, or hide all three when the value is empty. For
     * the progress dialog it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case TRACK_INFO_DIALOG:
            {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text;

                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                     trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text is laid
                            // out; scrolling at once would be limited to the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            // Live streams download stream info unless the URL matches lastBadHtml, in which case
            // the info dialog opens without it. Other items read file tags: assets through
            // AssetInfoTask on an AssetFileDescriptor, anything else through FileInfoTask on the
            // URL. Each callback ends in fetchTrackInfo.
            case PROGRESS_DIALOG:
            {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.source.isLive()) {
                        String html = item.url;
                        if (isNewHtml(html)) {
                            pendingTrack = item;
                            StreamInfoTask.DownloadCallback callback = new StreamInfoTask.DownloadCallback() {

                                @Override
                                public void onInfo(ShoutcastInfo info) {
                                    fetchTrackInfo(item, info, null);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(html);
                        } else {
                            fetchTrackInfo(item, ShoutcastInfo.none(), null);
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                fetchTrackInfo(item, ShoutcastInfo.none(), tags);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Asset paths are relative to the playlist folder: folder "audio"
                                // and url "a.mp3" open "audio/a.mp3". A null or empty folder
                                // leaves the url unchanged.
                                String path = item.url;
                                String folderName = playlist.folder;
                                if ((folderName != null) && !"".equals(folderName)) {
                                    path = folderName + "/" + path;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetInfoTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            setTrackInfo(item, ShoutcastInfo.none(), null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(item.url);
                        }
                    }
                } else {
                    // No pending item, for example when a recreated activity re-shows the progress
                    // dialog without a saved one, so the dialog is removed. Posting defers the
                    // removal until the current show has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }

                break;
            }

        }
    }

    /**
     * Common end of every lookup; callbacks may arrive off the UI thread. The task and pending
     * item are cleared at once so a cancel or a state save no longer sees them. The swap from the
     * progress dialog to track info is posted to the main thread, with the scroll reset to the
     * top.
     */
    private void fetchTrackInfo(final AudioItem track, final ShoutcastInfo info, final TrackInfo tags) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    setTrackInfo(track, info, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(track.url);
                }
            });
        }
    }

    /**
     * With real stream info, meaning anything but the none() sentinel compared by identity, the
     * title gains a blank line and the stream description. The statistics text then lists online
     * status, current and total listeners, peak, maximum and bitrate, one per line. For example,
     * title "T" and description "D" give "T", two line separators, then "D". Without info the
     * title is just the track title, and the empty statistics hide that section.
     */
    private void setTrackInfo(AudioItem track, ShoutcastInfo info, TrackInfo tags) {
        String shoutcastText;

        if ((info != null) && (info != ShoutcastInfo.none())) {
            String lineend = System.getProperty("line.separator");
            if (info.getDescription().length() > 0) {
                trackInfoTitle = track.title + lineend + lineend + info.getDescription();
            } else {
                trackInfoTitle = track.title;
            }
            shoutcastText = getString((info.onlineStatus != 0) ?
                                          R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText += lineend + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
            shoutcastText += lineend + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastText += lineend + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastText += lineend + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year come from a file's tags; without tags those sections stay hidden.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        trackInfoDescription = track.description;
    }

    /**
     * Each entry uses the row position as its item id so onContextItemSelected can find the track
     * again. A null item still gets the sound and share entries but no track info entry. Positions
     * outside the playlist get no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.hasIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(SET_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text: the title followed by whichever of album, artist and year are
     * present, in parentheses, then the URL for named items. With no title, the URL is used alone.
     * The result is wrapped in the listening_to string. For example, title "T", no album, artist
     * "A" and year "2001" give "T (A, 2001)".
     */
    private String formatTrackTitle(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                if (item.isNamed()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                trackText = title;
            } else {
                String uri = item.url;
                if ((uri != null) && (uri.length() > 0)) {
                    trackText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Share is either pinned as an always-shown action with its icon or removed. The refresh item
     * is kept only when refreshNeeded is set, and a spinner requested earlier starts now that
     * refreshItem exists. Removing the item nulls refreshItem, so later spinner calls only set the
     * flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shows the ad in contentAdLayout once the base class's delayed ad load has run.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A null URL counts as not new, so a live item without a URL skips the stream info download.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Shuffle items leave handled false, so the base class also sees them. Repeat items are
     * handled only when a playlist exists. Refresh saves the scroll position and requests a fresh
     * expansion. Share prefers the service's current title, adding the URL of named items, then
     * our playlist's current item, then the app-title text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.refresh:
            {
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.goto_current_track:
            {
                // Only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share:
            {
                String postMessage = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String s = audioService.getCurrentTitle();
                    // The no-track placeholder is never shared as a title.
                    if ((s != null) && (s.length() > 0) && !s.equals(getString(R.string.no_track))) {
                        postMessage = getString(R.string.listening_to, s);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isNamed()) {
                        if (postMessage.length() > 0) {
                            postMessage += " ";
                        }
                        postMessage += current.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    postMessage = formatTrackTitle(playlist.getCurrentItem());
                }
                if (postMessage.length() == 0) {
                    postMessage = getString(R.string.listening_to, AppInfo.appTitle(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, postMessage);
                startActivity(intent);
                break;
            }

            default:
            {
                handled = false;
                break;
            }

        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Each time the menu is shown, this checks the submenu entry matching the resolved shuffle and
     * repeat modes; repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        MenuItem shuffleRootItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleRootItem != null) {
            SubMenu shuffleMenu = shuffleRootItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleMode = getShuffleMode();
                MenuItem shuffleItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatRootItem = menu.findItem(R.id.repeat_mode);
        if (repeatRootItem != null) {
            SubMenu repeatMenu = repeatRootItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK:
                    {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound groups from setSoundIfPermitted, and a grant runs
     * setSound for the remembered position at once. Other codes go to the base class. The pending
     * pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_GROUP:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_GROUP:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_GROUP:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionValue = -1;
    }

    /**
     * Saves the track info state so the dialogs can be rebuilt. The scroll offset is read from the
     * live dialog's scroll view only while it is showing; otherwise none is saved and onCreate
     * falls back to 0. The refresh flags and playlistExpandable are saved too, so onCreate can
     * keep them while the manager is busy.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, trackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Marks the instance as kept across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running lookup, then drops the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only expandable playlists are refreshed on return. Ads refresh; an EXPANDED status triggers
     * a new expansion, and a SAVED one asks for a load with a max age of 86400000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audioplayer_1591392075_6f426f5e0a_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Binds with the START action when no binding exists or is pending. It registers the service,
     * ringtone and playlist-manager receivers through LocalBroadcastManager, so only in-process
     * broadcasts reach them, and creates each one only when onStop has nulled it. updateControls
     * then shows whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // bindService with BIND_AUTO_CREATE creates the service if needed but does not deliver
            // this intent to onStartCommand, so the START action only identifies the binding.
            Intent playIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Only these five service actions reach AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves the list scroll position, plus the playlist's playback state and current index, each
     * time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart. The playlist is saved unless the manager is still loading or expanding. The
     * cache sync stops, the service is unbound and the receivers are unregistered. The cached
     * title and seek bar views are dropped, so the poller stops and onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1591392075_6f426f5e0a_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        progressBar = null;

        stopRefreshProgress();
    }

    /**
     * Builds the screen: it inflates the controls stub, wires the buttons and the RecyclerView,
     * restores saved dialog and refresh state, and reads the autoplay extra on a fresh start, then
     * obtains the playlist. While the manager is busy, only the expansion flags are set. Otherwise
     * an expandable playlist is requested from the manager, and a fixed one is built from the
     * resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1591392075_6f426f5e0a_activity_title);

        // The controls come from a ViewStub. Inflating replaces the stub in the hierarchy, so the
        // buttons below can be found only after this step.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(MUSIC_CONTROLS_VIEW_ID);
            View controls = controlsStub.inflate();
            // If inflation yields no view, the stub is hidden.
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.appTheme(this);
        }

        boolean haveAudioState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrack = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved pending track means a lookup must start again, which later makes the
            // playlist load request use a max age of 0.
            haveAudioState = pendingTrack != null ? true : haveAudioState;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            trackTitle = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (trackTitle != null) {
                setTrackTitleText(trackTitle);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;

        if (!Audioplayer_1591392075_6f426f5e0a_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.needsExpansion(this, R.array.Audioplayer_1591392075_6f426f5e0a_track_types, R.array.Audioplayer_1591392075_6f426f5e0a_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Passes a max age of 0 when the info dialog or a pending track needs the
                // playlist, and 86400000 ms (24 hours) otherwise.
                long delay = (showingTrackInfo || haveAudioState) ? 0L : 86400000L;
                loadPlaylistIfStale(delay);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_KEY;
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audioplayer_1591392075_6f426f5e0a_track_files,
                    R.array.Audioplayer_1591392075_6f426f5e0a_track_titles,
                    R.array.Audioplayer_1591392075_6f426f5e0a_track_descriptions,
                    R.array.Audioplayer_1591392075_6f426f5e0a_track_types);
                loaded.type = Playlist.PlaylistType.AUTOMATIC;

                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.source = getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start still computes whether expansion is needed,
            // and a recreated activity keeps the saved flags. A running expansion restarts the
            // spinner, which waits in progressWhenReady until the menu exists.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable =
                    Playlist.needsExpansion(this, R.array.Audioplayer_1591392075_6f426f5e0a_track_types, R.array.Audioplayer_1591392075_6f426f5e0a_track_files);
            }
            if (Audioplayer_1591392075_6f426f5e0a_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Asks the manager to rebuild the playlist from the files, titles, descriptions and types
     * resource arrays and save it to PLAYLIST_FILENAME. The shell playlist passed to
     * setCurrentPlaylist carries the id, type, modes and source. The result arrives as a
     * PLAYLIST_EXPANDED broadcast. The spinner starts now and stops on that broadcast or on
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audioplayer_1591392075_6f426f5e0a_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_KEY;
        Playlist.PlaylistType type = Playlist.PlaylistType.AUTOMATIC;
        builder.type = type;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.source = this.getClass().getName();

        Audioplayer_1591392075_6f426f5e0a_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591392075_6f426f5e0a_track_files);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591392075_6f426f5e0a_track_titles);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591392075_6f426f5e0a_track_descriptions);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591392075_6f426f5e0a_track_types);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing maxAgeMilliSecs along. The receiver
     * handles PLAYLIST_LOADED by adopting the playlist and PLAYLIST_NOT_LOADED by expanding it.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.action.LOAD", null,
            this, Audioplayer_1591392075_6f426f5e0a_PlaylistManager.class);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist, then
     * restores the saved scroll position. With a service bound, pending autoplay starts only if
     * the service is stopped, or paused on a non-matching playlist. Since && binds tighter than
     * ||, a stopped service always qualifies. autoPlayTrack is consumed even when nothing starts.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                    playlist, R.layout.audio_list_row_audioplayer_1591392075_6f426f5e0a));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) || audioService.isPaused() && !playlistsMatch) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnLoad) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playOnLoad = false;
        }
    }

    // Hands the new playlist to the service, carrying over the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist before calling, so isEqual compares the
        // service's playlist with the new one. With no service playlist, the new one is simply
        // installed. Otherwise a service playing an unrelated playlist is left untouched. For a
        // matching one, the service's current item is found in the new list: by its old index when
        // that still holds the same item, else by indexOf, then by indexOfUrl. The playback state
        // is copied and the service takes the list from position 0.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.reset();
                if (!oldPlaylist.isEqual(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int previousTrack = oldPlaylist.getCurrentIndex();
                    if ((previousTrack == -1) || !AudioItem.areSame(oldPlaylist.getItem(previousTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            previousTrack = newPlaylist.indexOf(item);
                            if (previousTrack == -1) {
                                previousTrack = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            previousTrack = -1;
                        }
                    }
                    if (newPlaylist.hasIndex(previousTrack)) {
                        newPlaylist.setCurrentIndex(previousTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's path for it.
     */
    private boolean isCachedFileReady(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * If the menu is not built yet, progressWhenReady keeps the request for onCreateOptionsMenu.
     * Otherwise the refresh item's action view expands at once and the flag is cleared.
     */
    private void startRefreshProgress() {
        progressWhenReady = true;

        if (refreshItem != null) {
            progressWhenReady = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the spinner if it is shown and cancels any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; Enum.valueOf throws IllegalArgumentException for
     * a stored name that is not a constant. loadSavedRepeatMode below does the same with OFF.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the stored first visible row, or to row 0 when nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION), plus
     * the playlist's playback state name and current index. commit writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, position);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist is passed through the manager's static setter before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.action.SAVE", null,
            this, Audioplayer_1591392075_6f426f5e0a_PlaylistManager.class);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1591392075_6f426f5e0a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Does nothing before the time view has been looked up. Otherwise it forces the view visible,
     * so blinking cannot leave it hidden.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
     * the saved modes applied, sync it into the service, redraw the list and refresh the icons.
     * LOADED also saves it, refreshes the controls and resumes blinking when paused, while
     * EXPANDED stops the spinner. NOT_LOADED falls back to expansion, and ERROR stops the spinner
     * for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inputIntent) {
            String action = inputIntent.getAction();

            if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replaceQueue is decided before playlist is replaced, against the old local
                // playlist. It is true when the service has no playlist or is playing that old
                // one, and it can only be true with audioService non-null, which the setPlaylist
                // call below relies on.
                boolean replaceQueue = false;
                if ((audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    replaceQueue = (servicePlaylist == null) || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1591392075_6f426f5e0a_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded playlist is written back through the manager straight away.
                    savePlaylist();

                    if (replaceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if ((audioService != null) && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replaceQueue = false;
                if ((audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    replaceQueue = (servicePlaylist == null) || servicePlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1591392075_6f426f5e0a_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (replaceQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist was returned.
                stopRefreshProgress();
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = inputIntent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inputIntent) {
            String action = inputIntent.getAction();
            if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent inputIntent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but returns at once while our playlist is not
     * the service's. STATE_CHANGED updates buttons, blinking, seek bar and title for each state,
     * then redraws the rows. POSITION_CHANGED moves the bar and the time. NOW_PLAYING_TEXT_CHANGED
     * sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent inputIntent) {
            String action = inputIntent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = inputIntent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
                inputIntent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }

                    case Stopped:
                    {
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // After a stop, a real title is blanked while the no-track text stays.
                        if ((trackTitle != null) && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getCurrentTitle());
                        }
                        // While preparing, pause is shown and the title comes from the service.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int pos = inputIntent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = inputIntent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track text. Non-empty text is blanked when the service
                // is stopped and a real title is showing, matching the Stopped case above.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (trackTitle != null) && !trackTitle.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action)) {
                String msg = inputIntent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache entry of each playlist track with files on disk and with playback, off
     * the UI thread. activity must be set before execute, since doInBackground dereferences it.
     * Finished entries become unfinished when their file is gone or caching is off, and DOWNLOADED
     * entries become finished or reset to NONE. With a service bound, queued tracks may start
     * downloading, PLAYING or STREAMING marks on tracks that are not current become STOPPED, and
     * the active current track gets its live state. Any change makes onPostExecute redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audioplayer_1591392075_6f426f5e0a activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updated = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cachingEnabled = CachePolicy.keepDownloaded();
                boolean preloadPlaylist = CachePolicy.downloadQueued();

                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is active, current is an empty item, and each branch
                    // that marks the current track also requires playlistIsActive.
                    AudioItem current = playlistIsActive ? activity.audioService.getCurrentItem() :
                                                           AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean trackIsCurrent = item.isSame(current);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.finished) {
                                    // A finished entry stays finished only when caching is enabled
                                    // and its file exists.
                                    if (!(cachingEnabled && activity.isCachedFileReady(cacheItem.path))) {
                                        activity.cacheService.setItemFinished(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileReady(cacheItem.path)) {
                                        activity.cacheService.setItemFinished(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued tracks start downloading only when downloadQueued allows
                                // preloading, and only if they are cacheable and not live.
                                if (preloadPlaylist && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() &&
                                        !item.source.isLive()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING))
                                           && (!playlistIsActive || !trackIsCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused. A stopped service changes
                            // nothing here.
                            if (playlistIsActive && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the file reconciliation runs.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.finished) {
                                    if (!(cachingEnabled && activity.isCachedFileReady(cacheItem.path))) {
                                        activity.cacheService.setItemFinished(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileReady(cacheItem.path)) {
                                        activity.cacheService.setItemFinished(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task, or one that changed nothing, leaves the list alone.
            if (!isCancelled() && updated && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
