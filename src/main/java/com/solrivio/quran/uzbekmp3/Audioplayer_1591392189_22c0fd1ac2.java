/*
 * Runs an audio player screen that lists a playlist of tracks and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle, repeat and a seek bar. onCreate either
 * builds the playlist straight from resource arrays or, when tracks need expansion, asks the
 * playlist manager service to load, expand and save it; those results come back as local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the audio service and registers
 * the receivers, and onStop saves, unbinds and unregisters them, so service events only reach the
 * UI between those two calls. The playlist field and the audioService reference are shared by many
 * handlers, and copyPlayingStatus carries the service's current track and state over when the list
 * object is replaced. Context-menu actions cover track info dialogs filled by background tasks,
 * sharing, cache downloads and setting system sounds after permission prompts.
 */
package com.solrivio.quran.uzbekmp3;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Acts as its own click listener for the transport buttons and as both the row-click listener and
 * the context-menu listener that refreshPlaylistAdapter hands to PlaylistAdapter.
 */
public class Audioplayer_1591392189_22c0fd1ac2 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////

    private static final int DIALOG_TRACK_INFO_DETAILS = 2;
    /**
     * Ids passed to showDialog: preparing the progress dialog starts the info fetch in
     * onPrepareDialog, and showTrackInfo shows the details dialog once the fetch ends.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending system-sound request.
     */
    private static final int SETTINGS_ACTION = 50;

    ///////////////////////////////////////////////////////////////////////////
    // Member variables
    ///////////////////////////////////////////////////////////////////////////

    // Misc.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is compared with
     * the no_track string to decide whether a stop may blank the title, and it is saved across
     * recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null until
     * binding completes, so callers guard it directly or through isPlayingCurrentPlaylist.
     */
    private AudioService audioService;
    /**
     * True between the cache service connecting and disconnecting.
     */
    private boolean cacheBound;
    /**
     * When null, the download and delete actions send intents to AudioCacheService instead of
     * calling it directly, while cancel and the cache refresh do nothing.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache synchronization task; onStop cancels it with interruption and drops the reference.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Root of the inflated details dialog layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Delivers broadcasts between this activity and the app's services inside the process;
     * receivers are registered on it in onStart and removed in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Stays -1 until onCreate resolves it; used with AppInfo.appTitle to build the fallback share
     * text.
     */
    int appLabelIndex = -1;

    // Permissions
    private int pendingPermissionRequest = -1;
    /**
     * Menu group id and playlist index of a system-sound request that waits on a permission; both
     * are -1 when nothing is pending, and every path sets or clears them together.
     */
    private int pendingPermissionArg = -1;

    // Settings
    private PlayerType streamType = PlayerType.STREAM;

    // Dialog state
    int trackInfoScrollY;
    /**
     * Content of the details dialog, kept in fields so onPrepareDialog can rebuild it after
     * rotation from the values onCreate restores.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set from the context menu until showTrackInfo or a cancel
     * clears it, and saved as a parcelable so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info task; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL compared by hasNewHtml; when a live item's URL equals it, the stream info
     * download is skipped and empty info is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * True while the details dialog is up; its OK button and cancel clear it, and it gates
     * refilling the dialog in onPrepareDialog and saving its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Set when refresh progress is requested before the options menu has created the refresh item;
     * onCreateOptionsMenu replays showRefreshProgress when it finds this set.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean refreshNeeded;

    // State
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once the service is bound; reset after use and set to false in
     * onCreate.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; consumed once by
     * onServiceConnected or refreshPlaylistAdapter and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Style
    private int activeColor = 0xdfffffff;
    /**
     * Tint for indicators in their off state; applyThemeColors derives it from activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Toolbar background taken from the palette, also applied to the music controls bar.
     */
    private int toolbarColor;

    // Views
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection pendingCacheTask;
    protected RecyclerView recyclerView;
    /**
     * Refresh action of the options menu, or null before the menu exists or when refresh is not
     * needed; showRefreshProgress expands it to show progress.
     */
    private MenuItem refreshItem;
    /**
     * Play and pause are cached after the first lookup, and updatePlayPauseButtons keeps exactly
     * one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Single toast reused by showToast, so quick repeated toggles replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    // Playlist
    private Playlist playlist;
    /**
     * True only while connected; set in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call in flight so onStart does not bind a second time; reset when onStop
     * unbinds.
     */
    private boolean bindPending = false;

    // Features
    private boolean ringtoneEnabled = false;
    /**
     * Feature switches deciding which entries onCreateItemContextMenu adds and which branches
     * onContextItemSelected acts on; with these values only the share entry is added besides track
     * info.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run there; used to
     * move dialog changes out of task callbacks.
     */
    private final Handler handler = new Handler();

    // Display rotation state
    private int lastRotation = -1;

    // Receive messages from audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback broadcasts from the audio service: state changes, position ticks, title
         * text and errors, each ignored unless the service plays this screen's list.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Only process notifications pertaining to the current playlist service
            if (!isPlayingCurrentPlaylist())
                return;

            // Service state has changed
            if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold the exact name of a PlaybackState constant, since valueOf
                // rejects any other string.
                String stateText = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
                intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Playback stopped
                    case Stopped:
                        // onStop nulls the seek bar reference, so it is looked up again before
                        // being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // A title showing the no_track placeholder is left alone; any other title
                        // is blanked on stop.
                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track) ) == false)
                                setTrackTitle("");
                        }
                        break;

                    // Playback paused
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing only stops the blinker; the time view keeps whatever visibility
                        // it had at that moment.
                        if (blinker != null)
                            blinker.stop();
                        break;

                    // Playback starting
                    case Preparing:
                        // Shows the new title and the pause button at once and resets progress to
                        // 0:00 until position broadcasts arrive.
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Playback resumed, playback started
                    case Playing:
                        // updatePlaybackUi rereads duration and position from the service and
                        // restarts the once-a-second progress updater while playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;
                }

                // Update play state icons in list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows draw their play state from the playlist, so the whole list is redrawn after
                // any state change.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // Playback position has changed
            else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Update position information
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from getDuration.
                    int position = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            // Title has changed
            else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no_track placeholder. A non-empty title is
                // blanked when the service is stopped and the status is not already the
                // placeholder; for example, a stopped service whose status reads a track name ends
                // with an empty title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                                title = "";
                        }
                    }
                }

                setTrackTitle(title);
            }

            // An error occurred
            else if (!"com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action)
                    && "com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action)) {
                // This condition reduces to the ERROR action, so TRACK_CHANGED broadcasts reach
                // the receiver but change nothing; an error without a message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Receive messages from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // Receive messages from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both ringtone results are received while the activity is started, but neither branch
            // changes the UI.
            if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            // There was an error that prevented setting a ringtone
            else if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // A saved playlist was loaded: it replaces the current one while keeping the current
            // repeat and shuffle modes and the service's playing position, is saved again, and is
            // handed to the service.
            if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Save currently playing status and on/off state so they aren't overwritten
                boolean isAudioServicePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Captured before the field is replaced, so the loaded list's stored modes cannot
                // override the current ones.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Reassign playlist reference
                Playlist loadedPlaylist = Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.getCurrentPlaylist();
                // When the manager holds no playlist nothing is replaced and the UI stays as it
                // was.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore on/off state
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Copy playing status
                    copyPlayingStatus(playlist);

                    // The adapter still holds the old object, so the list is redrawn with the new
                    // one and the indicators are resynced.
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the list back through the manager with the restored modes.
                    savePlaylist();

                    // The flag was computed against the old list: true when the service had no
                    // playlist or played one matching it, and then the service switches to the new
                    // object with start position 0.
                    if (isAudioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // A paused service playing this list keeps the time view steady instead of
                    // blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so one is built by expansion, which also shows
                // refresh progress; the PLAYLIST_EXPANDED broadcast then delivers it.
                expandPlaylist();
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Save currently playing status and on/off state so they aren't overwritten
                boolean isAudioServicePlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // Same replacement as the loaded case, except nothing is saved here: the expand
                // request already asks the manager to save after expanding.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // Reassign playlist reference
                Playlist loadedPlaylist = Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore on/off state
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Copy playing status
                    copyPlayingStatus(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isAudioServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist was delivered, so the spinner started by
                // expandPlaylist ends in this branch either way.
                hideRefreshProgress();
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only an expansion error ends the
                // refresh spinner, and other errors are ignored.
                String statusStr = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Copy the playing status of the service playlist into the given playlist and hand it to the service
    private void copyPlayingStatus(Playlist newPlaylist) {
        // Copies the service's current track index and playback state into newPlaylist, then makes
        // it the service's playlist; without a service or a new list it does nothing.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                // Playlist.reset() is called before any comparison between the two playlists is
                // made.
                Playlist.reset();
                // Index matching runs only when the service list is not this activity's current
                // list; if the service list also does not match newPlaylist, the method returns
                // before handing anything to the service.
                if (audioServicePlaylist.isEqual(playlist) == false) {
                    if (audioServicePlaylist.matches(newPlaylist) == false)
                        return;
                    // The service list's own index is kept when it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in newPlaylist
                    // by identity and then by URL; for example, an item whose URL sits at position
                    // 5 of the new list yields 5, and an item found in neither way yields -1.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            index = newPlaylist.indexOf(audioServiceItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(audioServiceItem.url);
                        } else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied, so -1 leaves newPlaylist's current index as
                    // it was.
                    if (newPlaylist.hasIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Playback state is copied whenever the service has a playlist, even when no index
                // was found.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever a service and a new list exist and the match check did not return
            // early; the start position is set to 0 with the handover.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Manages receiving messages from the AudioService
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service whose get() may yield null, which is
            // why later uses check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update playback state
            updatePlaybackUi();

            // A paused service on this list stops the blinker so the time shows steadily.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.stop();
            }

            // Check if this service was started to replace the current playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks adopts this playlist without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays an equivalent list, the activity adopts the
                    // service's object so the list and the service share one instance and the rows
                    // show live state.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Check if the user tapped on a list button to start playback
                if (autoPlayTrack >= 0) {
                    // A track requested by the launching intent takes priority over autoPlayFirst;
                    // both are cleared so the play happens once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Initialize playlist state - synchronize repeat/shuffle on/off indicators with playlist
            updateShuffleIndicator(getShuffleMode());
            // Runs after any playlist swap above so the indicators reflect the final list.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    // Manages receiving messages from the AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the player connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switch to a new cache file
            audioCacheService.switchFile("audio_cache.dat");
            // The service is switched to the shared cache file first, then the file named after
            // this activity is merged into it and deleted.
            audioCacheService.mergeAndDeleteFile("Audioplayer_1591392189_22c0fd1ac2_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Pending cache work is dropped along with the bound flag.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; showCurrentTime stops
     * it and forces the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = ! timeBlinkVisible;
            }
        }
    });

    // Update the seek bar progress while playing
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position into the seek bar and time text, then reposts itself after
        // 1000 ms while the service reports playing, so the loop ends by itself once playback
        // pauses or stops. A position of -1 shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getProgress();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // SeekBar clamps -1 to its minimum, so the bar shows as empty.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Event handlers
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must call parent's onCreate() before doing anything else
        super.onCreate(savedInstanceState);

        // Obtained here; onStart uses it to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1591392189_22c0fd1ac2_activity_title);

        // Get UI elements
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. With NO_ID the inflated root keeps
        // its own id, which onToolbarSwatchReady relies on when it looks up R.id.music_controls as
        // a LinearLayout.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            // Hides the stub when inflation gave no view.
            if (inflatedView == null)
                musicControls.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; prev,
        // next and the two indicators only need a listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton ibutton = (ImageButton) findViewById(R.id.prev);
        if (ibutton != null)
            ibutton.setOnClickListener(this);
        ibutton = (ImageButton) findViewById(R.id.next);
        if (ibutton != null)
            ibutton.setOnClickListener(this);
        ibutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibutton != null)
            ibutton.setOnClickListener(this);
        ibutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibutton != null)
            ibutton.setOnClickListener(this);

        // Set up list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Improve performance if item content does not change size the adapter
        recyclerView.setHasFixedSize(true);

        // Set up the layout, which handles automatic positioning of child views,
        // scrolls items on large data sets, and recycles views to improve performance
        layoutManager = new LinearLayoutManager(this);
        // Vertical linear layout; restoreListPosition and saveListState use it for the scroll
        // index.
        recyclerView.setLayoutManager(layoutManager);

        // Load strings that need a formatting argument
        if (appLabelIndex == -1)
            appLabelIndex = AppInfo.appTheme(this);

        // Set when the track info dialog was showing or being prepared
        boolean trackInfoRestored = false;
        // Restores the track info dialog, title and refresh flags after rotation or process
        // recreation; the keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore the state of the static track info dialog (rotation or app restart)
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRestored = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as restored dialog state, which changes the cache age
            // passed when the list is loaded below.
            if (pendingItem != null)
                trackInfoRestored = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Refresh flags come back so the rebuilt menu shows the right refresh item and replays
            // pending progress.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so a recreated activity does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track stays off unless something later sets it.
        autoPlayFirst = false;

        // Check if playlist is already being loaded (configuration change, pause & resume, etc)
        if (Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.isLoading(this) == false) {
            // Check if list is expandable - if not there is nothing to load from web,
            // so show the list immediately after loading from resources
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392189_22c0fd1ac2_track_types, R.array.Audioplayer_1591392189_22c0fd1ac2_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Loads the saved list accepting a cache up to 86400000 ms, that is 24 hours, old;
                // when the track info dialog was showing or being fetched before recreation, 0 is
                // passed instead.
                loadPlaylist((showingTrackInfo == false && trackInfoRestored == false) ? 86400000L : 0L);
            } else {
                // Start with saved pos/mode
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The id set here is replaced by the class name before build() runs below.
                builder.id = "Audioplayer_1591392189_22c0fd1ac2/playlist_28";
                // Builds items from four parallel resource arrays: files, titles, descriptions and
                // types.
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audioplayer_1591392189_22c0fd1ac2_track_files,
                        R.array.Audioplayer_1591392189_22c0fd1ac2_track_titles, R.array.Audioplayer_1591392189_22c0fd1ac2_track_descriptions,
                        R.array.Audioplayer_1591392189_22c0fd1ac2_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                // Saved modes are applied so the list starts with the stored shuffle and repeat
                // choices.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                // Without expansion the list is ready at once, so it is shown without waiting for
                // a broadcast.
                playlist = resourceBuilder.build();

                // Show the list
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading, so its broadcast will deliver the list;
            // expandability is rechecked only on a fresh start, since recreation restored it from
            // saved state.
            if (savedInstanceState == null) {
                // Check if expandable now, as something might have changed the playlist type
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392189_22c0fd1ac2_track_types, R.array.Audioplayer_1591392189_22c0fd1ac2_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Resumes the spinner for an expansion that outlived the previous instance; it may be
            // deferred until the menu exists.
            if (Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Set audio stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Allow adjustment of volume

        // Shows an ad in the content area; onDelayedAdLoad repeats this once ads load later.
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 selects theme defaults; onToolbarSwatchReady reapplies with the palette title color
        // once it is known.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // -1 means the palette gave no background, so the music controls keep their color; the
        // title color is applied either way.
        if (bgColor != -1) {
            // Set from palette
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(titleColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Stop blinking and show the current time
    private void showCurrentTime() {
        // Both the blinker and the time view must exist; otherwise the view is left as it is.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Refresh the adapter with the current playlist
    private void refreshPlaylistAdapter() {
        // Without a RecyclerView there is nothing to show or auto-play.
        if (this.recyclerView == null)
            return; // No list in layout

        // The adapter is created once, with this activity as context, click listener and
        // context-menu listener; later calls only swap in the current playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591392189_22c0fd1ac2));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls to the index saved in onPause.
        restoreListPosition();

        // Auto-play needs both a playlist and a service. The track plays when the service is
        // active, or when it is paused on a different playlist; for example, a service paused on
        // this same list stays paused and the request is dropped.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = (playlist.matches(audioService.getPlaylist()));
                if (audioService.isActive() || (audioService.isPaused() && isPlaying == false))
                    playTrack(autoPlayTrack);
                // Cleared even when no play was started, so the request is used at most once.
                autoPlayTrack = -1;
            } else {
                // Returns without touching autoPlayFirst when no first-track request exists.
                if (!autoPlayFirst)
                    return;
                boolean isPlaying = (playlist.matches(audioService.getPlaylist()));
                if (audioService.isActive() || (audioService.isPaused() && isPlaying == false))
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    // Start playing a track (service is created if necessary)
    private void playTrack(int index) {
        // Get the selected item
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is read through the adapter rather than the playlist; with no adapter nothing
        // plays.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        // Needs both an item and a bound service; otherwise the call only moves the playlist's
        // current index.
        if (selectedItem != null && audioService != null) {
            // Play a new playlist
            audioService.setPlaylist(playlist);
            // The whole list is handed to the service with start position 0 and auto-play off.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start this service in the background if not already started
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
            // Starting the service as well as binding keeps it running after onStop unbinds.
            startService(intent);

            // Make sure title is up-to-date
            this.titleView = null;

            // Bind the service if necessary
            if (serviceBound == false) {
                // If not bound yet, binding with the same intent connects the service, and
                // onServiceConnected refreshes the playback UI instead of this method.
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the seek bar and buttons update at once.
            updatePlaybackUi();
        }
    }

    // Expand the playlist in the background
    private void expandPlaylist() {
        // Start the playlist expander service, which will generate and save a new playlist

        // Create an intent that will dispatch broadcasts
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.class);

        // A list carrying the current modes is published as the manager's current playlist before
        // the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1591392189_22c0fd1ac2/playlist_28";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id finally used is the class name, overwriting the one above.
        expander.id = getClass().getName();
        Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids of the four parallel arrays the manager expands, the JSON file to save to,
        // and a flag to save once expansion finishes.
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591392189_22c0fd1ac2_track_files);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591392189_22c0fd1ac2_track_titles);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591392189_22c0fd1ac2_track_descriptions);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591392189_22c0fd1ac2_track_types);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392189_22c0fd1ac2_playlist.json");
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result arrives later as a PLAYLIST_EXPANDED or ERROR broadcast.
        startService(intent);

        // Show progress
        showRefreshProgress();
    }

    // Load the current saved playlist from a service
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Asks the manager to read the saved JSON list; the answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.class);

        // Filename of saved playlist
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392189_22c0fd1ac2_playlist.json");

        // Maximum age for the playlist cache
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    // Save the current playlist from a service
    private void savePlaylist() {
        // Saves the current playlist to the same JSON file loadPlaylist reads.
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.class);

        // Filename of saved playlist
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392189_22c0fd1ac2_playlist.json");
        // The list reaches the manager through its static holder rather than the intent, so it
        // must be set before startService.
        Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Sound kinds passed to SetRingtoneService; each value is distinct, and getRingtoneTypeName
     * maps each to a display name.
     */
    private static final int RINGTONE_TYPE_RINGTONE     = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM        = 4;

    // Set the system's [ringtone|notification|alarm] sound to an item in the playlist
    private void setRingtoneFromItem(int index, int type) {
        // Checks run in order: external storage, playlist, valid index, non-live item, then a
        // phone for ringtones only; each failure shows a toast and nothing is sent. For example, a
        // ringtone request on a device whose phone type is NONE toasts the Wi-Fi message, while
        // the same item as an alarm goes through.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.hasIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() == false && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set the sound as the system default sound asynchronously
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder and the sound kind, and
                    // reports back through the broadcasts SetRingtoneReceiver listens for.
                    intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Returns the display name of a ringtone type
    private String getRingtoneTypeName(int type) {
        int resId;
        // Alarm is matched first; any value other than the three constants throws.
        if (type != RINGTONE_TYPE_ALARM) {
            switch (type) {
                case RINGTONE_TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Checks if a cached file exists for the given cache path
    private boolean cachedFileExists(String path) {
        // False when the cache service is unbound or the path is null or empty; otherwise checks
        // whether the file the service maps the path to exists.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    // Set the mode of the playlist shuffler: shuffle or sequential
    private void setShuffleMode(Playlist.ShuffleMode mode, String successMessage) {
        // Change the local playlist state if it is not playing
        if (playlist != null){
            // The local list takes the mode first; shuffling is applied only when turning shuffle
            // on.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Check if playlist is playing and set mode
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        // The service's list gets the same mode. It is reshuffled only when its tracks differ from
        // the local list, so resuming with the same list in view keeps the service's order.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || audioServicePlaylist.isSameTracks(playlist) == false) { // Don't re-shuffle list when resuming with the same list in the UI
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // The mode name is stored under PLAYLIST_MODE, which getSavedShuffleMode reads back first,
        // so the stored value wins over the playlist's own mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and stay silent; button taps pass a message.
        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }

    // Set the repeat mode of the playlist repeat: one track, all tracks, or off
    private void setRepeatMode(Playlist.RepeatMode mode, String successMessage) {
        // Change the mode on the playing playlist
        if (audioService != null)
            audioService.setRepeatMode(mode);
        // Change the mode on the local playlist
        if (playlist != null)
            playlist.repeatMode = mode;
        // Service, local list, indicator and preference change together so the next getRepeatMode
        // returns the new mode.
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE for getSavedRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }

    // Show a short message, reusing the same toast
    private void showToast(String message) {
        // Empty or null messages are ignored; the toast is created on first use with empty text
        // and then reused.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Get the SharedPreferences used for player state preferences
    private SharedPreferences getPrefs() {
        // Player mode preferences live in a named file, separate from the per-activity file
        // getPreferences uses for the list position.
        return getSharedPreferences("com.solrivio.quran.uzbekmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    // Update the icon for the shuffle on/off indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL resets
        // the icon and tints it inactive, and any other mode does the same and returns early.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int gray = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    gray = inactiveColor;
                    break;
                case SHUFFLE:
                    gray = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(gray, PorterDuff.Mode.SRC_IN);
        }
    }

    // Update the icon for the repeat on/off indicator
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This colorPrimary filter is replaced by the SRC_IN filter applied after the
                    // switch, so all-tracks ends in the active color like one-track.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Returns the saved shuffle mode (not necessarily the current service playlist mode or
    // the mode when creating the Activity's playlist, or null if not found
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // A missing key yields the SEQUENTIAL default, so this returns null only when getPrefs
        // does, and getShuffleMode's fallbacks apply only then. A stored name that is not a
        // ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString("PLAYLIST_MODE", defaultValue);
            result = Playlist.ShuffleMode.valueOf(value);
        }

        return result;
    }

    // Returns current shuffle mode: the saved mode if found, otherwise the mode of the local
    // playlist, otherwise the service mode
    private Playlist.ShuffleMode getShuffleMode() {
        // The saved preference wins over both the local list and the service.
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    // Returns the saved repeat mode (not necessarily the current service playlist mode or
    // the mode when creating the Activity's playlist, or null if not found
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Same rule as the shuffle mode: a missing key gives OFF, so null comes only from missing
        // preferences.
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String value = prefs.getString("REPEAT_MODE", defaultValue);
            result = Playlist.RepeatMode.valueOf(value);
        }

        return result;
    }

    /**
     * Saved preference first, then the local list, the service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    // Scroll list to saved location
    private void restoreListPosition() {
        // Reads the index from the activity's own preferences; 0 when never saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            // Scroll the list
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    // Save the current playlist state
    private void saveListState() {
        if (layoutManager != null) {
            // Remember last list index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are stored alongside the
                        // scroll index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a bound service plays a list that matches this one; receivers and buttons
        // use it to tell whether service events concern this screen.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    // Set the text of a TextView
    private void setTrackTitle(String title) {
        // The text is remembered before the view lookup so it survives in saved state even when
        // the view is missing.
        statusText = title;
        // playTrack and onStop null the cached view, forcing a fresh lookup here.
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    // Set the text of a TextView
    private void setCurrentTimeText(String time) {
        // Cached after the first lookup; the blinker toggles the same view.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    // Set the text of a TextView
    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Shows a confirmation dialog.
     * @param message the text to display in the dialog
     * @param clickListener listener for the OK and Cancel buttons
     * @param cancelListener listener for cancelling the dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener that tells them apart by its which argument, and the
        // cancel listener covers dismissing without a button.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showRefreshProgress() {
        // Start the progress later if the refresh item is not available yet
        boolean startLater;
        // If the menu is not built yet, the request is kept in progressStartPending and replayed
        // by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        progressStartPending = startLater;
    }

    private void hideRefreshProgress() {
        // Collapses the refresh view if present and always clears the pending flag, so a later
        // menu build does not restart progress.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressStartPending = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ItemClickListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0)
            return;
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    ///////////////////////////////////////////////////////////////////////////
    // ContextMenuListener
    ///////////////////////////////////////////////////////////////////////////

    static final int RINGTONE_MENU_GROUP_ID           = 1;
    /**
     * Group ids select the action, while the menu item id carries the playlist position that
     * onContextItemSelected reads back; the values must stay distinct.
     */
    static final int NOTIFICATION_MENU_GROUP_ID       = 2;
    static final int ALARM_MENU_GROUP_ID              = 3;
    static final int SHARE_MENU_GROUP_ID              = 4;
    static final int TRACK_INFO_MENU_GROUP_ID         = 6;

    /**
     * Groups for download, playback and cache actions handled in onContextItemSelected.
     */
    static final int DOWNLOAD_AND_PLAY_MENU_GROUP_ID  = 11;
    static final int DOWNLOAD_MENU_GROUP_ID           = 12;
    static final int CANCEL_DOWNLOAD_MENU_GROUP_ID    = 13;
    static final int PLAY_MENU_GROUP_ID               = 14;
    static final int RESUME_MENU_GROUP_ID             = 15;
    static final int PAUSE_MENU_GROUP_ID              = 16;
    static final int STOP_MENU_GROUP_ID               = 17;
    static final int RESET_MENU_GROUP_ID              = 18;
    static final int DELETE_MENU_GROUP_ID             = 19;

    // Build the array adapter's context menu
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the menu only for a valid position, and every entry's item id is that position.
        if (playlist != null && playlist.hasIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Set title
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the item exists; otherwise a generic header is
                // used.
                menu.add(TRACK_INFO_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires hasPhoneService; notification and alarm only need
            // their switch.
            if (ringtoneEnabled == true && hasPhoneService())
                menu.add(RINGTONE_MENU_GROUP_ID,
                        position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled == true)
                menu.add(NOTIFICATION_MENU_GROUP_ID,
                        position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled == true)
                menu.add(ALARM_MENU_GROUP_ID,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled == true)
                menu.add(SHARE_MENU_GROUP_ID,
                        position, 0, R.string.audio_context_menu_share);
        }
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available; false only for phone type NONE.
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType=tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }

        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 marks items not
        // built there, which go to the base class.
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case TRACK_INFO_MENU_GROUP_ID:
                // Save the info and show the track info dialog
                if (playlist != null) {
                    // The fetch itself starts when the progress dialog is prepared, reading
                    // pendingItem.
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case SHARE_MENU_GROUP_ID:
                // Shares a text describing the chosen item through any app that accepts plain
                // text, with a generic message when the built text is empty.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    String listeningText;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            listeningText = buildListeningText(selectedItem);
                            if (listeningText.length() == 0)
                                listeningText = getString(R.string.listening_to, AppInfo.appTitle(this, appLabelIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case RINGTONE_MENU_GROUP_ID:
                if (ringtoneEnabled == true) {
                    // System sounds need write-settings access first and storage permission
                    // second; without write access the settings screen opens and onActivityResult
                    // continues with the storage request.
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_MENU_GROUP_ID, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_MENU_GROUP_ID, itemId);
                    }
                }
                break;

            case NOTIFICATION_MENU_GROUP_ID:
                if (notificationEnabled == true) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_MENU_GROUP_ID, itemId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP_ID, itemId);
                    }
                }
                break;

            case ALARM_MENU_GROUP_ID:
                if (alarmEnabled == true) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_MENU_GROUP_ID, itemId);
                    } else {
                        requestWriteSettingsPermission(ALARM_MENU_GROUP_ID, itemId);
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Only cacheable, non-live items can be downloaded.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                        // Separate request codes keep the play and load pending intents from
                        // replacing each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String itemTitle = selectedItem.title;

                        // Intent that starts playback once the file is downloaded
                        Intent playIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.PLAY", null, this, AudioService.class);
                        // The play intent names the track index, playlist id, manager action
                        // prefix and title, so the service can start that track after the
                        // download.
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", itemTitle);
                        // A pending intent asking the manager to load the saved list travels
                        // inside the play intent.
                        Intent loadIntent = Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1591392189_22c0fd1ac2_playlist.json");
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with auto-play on carries the same pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.url, false, true, playPendingIntent);
                            } else {
                                // Send an Intent to download a file, starting playback when downloaded
                                Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case PLAY_MENU_GROUP_ID:
            case RESUME_MENU_GROUP_ID:
                // Play and resume both start the track through playTrack.
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case DOWNLOAD_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Plain download without playback, under the same cacheability rules.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.url);
                        } else {
                            // Send an Intent to download a file
                            Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            // URI to download
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", selectedItem.url);

                            // Start playing when downloaded?
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_MENU_GROUP_ID:
                // Cancel requires a bound cache service; it has no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;

            case DELETE_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Delete falls back to a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.url);
                        } else {
                            // Send an Intent to delete a file
                            Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            // URI to delete
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", selectedItem.url);

                            startService(intent);
                        }
                    }
                }
                break;

            case RESET_MENU_GROUP_ID:
                // Resets a track's saved progress to zero. If the service plays this list and the
                // item is playable, it also seeks to 0; otherwise only the cache record is reset,
                // which needs a bound cache service. With neither, nothing changes and the list is
                // not redrawn.
                if (audioService != null && playlist != null) {
                    boolean itemWasFound = false;
                    boolean isPlaying = (playlist.matches(audioService.getPlaylist()));
                    if (isPlaying && playlist.isPlayable(itemId) == true) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                        itemWasFound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                        itemWasFound = true;
                    }

                    if (itemWasFound) {
                        // Update the display
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case PAUSE_MENU_GROUP_ID:
                // Pause and stop act only on the list the service is playing and only for a
                // playable item.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // Start this service in the background if not already started
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case STOP_MENU_GROUP_ID:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // Start this service in the background if not already started
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    // Default string used for event category names in analytics
    private static String getAnalyticsEvent() {
        // Evaluates to audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onPause() {
        // List position and playback index are saved on every pause so restoreListPosition finds
        // them.
        super.onPause();

        // Save playlist state
        saveListState();

        // Cleared here after onRetainCustomNonConfigurationInstance set it.
        configChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the activity an expandable list is refreshed: a list in the EXPANDED state
        // is expanded again, and a SAVED one is reloaded with a 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Hands the local list to the service and plays its current index, or 0 when
                    // there is no list; nothing happens without a bound service.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev: {
                    // When the service plays this list the request goes to it; otherwise only the
                    // local cursor moves and the list is redrawn.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between sequential and shuffle and shows the new state in a toast.
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat: {
                    // Toggle through RepeatModes
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon when visible, and removed
        // otherwise.
        if (shareMenuVisible) {
            MenuItem shareMenuButton = menu.findItem(R.id.share);
            if (shareMenuButton != null) {
                shareMenuButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuButton != null) {
                    shareMenuButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuButton.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded, and a progress request made before the
        // menu existed is replayed now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Base class variant taking the inflater and a flag.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubItem != null) {
            SubMenu subMenu = shuffleSubItem.getSubMenu();
            if (subMenu != null) {
                int selectedMenuItemId;
                // Checks the submenu entry that matches the current shuffle mode; any mode other
                // than sequential checks the on entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    selectedMenuItemId = R.id.shuffle_mode_off;
                else
                    selectedMenuItemId = R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(selectedMenuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatSubItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubItem != null) {
            SubMenu subMenu = repeatSubItem.getSubMenu();
            if (subMenu != null) {
                // Select current repeat mode
                int selectedMenuItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                // An unknown mode falls into the OFF case through the leading default label.
                switch (mode) {
                    default:
                    case OFF:
                        selectedMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(selectedMenuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True means this method consumed the item and the base class is not asked.
        boolean drawerMenuClicked = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                // Repeat choices need a playlist; without one they fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    drawerMenuClicked = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    drawerMenuClicked = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(mode, null);
                    drawerMenuClicked = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                // Shuffle choices do not set the flag, so the base class also receives them.
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                drawerMenuClicked = true;
                break;
            }
            case R.id.goto_current_track: {
                // Only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                drawerMenuClicked = true;
                break;
            }
            case R.id.share: {
                // Share current item using -any- app
                String listeningText = ""; // Not null - shorter code below
                // Prefers the service's current track, using its title unless it is the no_track
                // placeholder and appending the URL for named items; otherwise uses the local
                // current item. Empty text falls back to a generic message with the app title.
                if (audioService != null && audioService.hasTrack()) {
                    // Share based on AudioService state
                    String audioItemTitle = audioService.getCurrentTitle();
                    if (audioItemTitle != null && audioItemTitle.length() > 0 && audioItemTitle.equals(getString(R.string.no_track)) == false)
                        listeningText = getString(R.string.listening_to, audioItemTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isNamed()) {
                        if (listeningText.length() > 0)
                            listeningText = listeningText + " ";
                        listeningText = listeningText + currentItem.url;
                    }
                } else {
                    // Share based on AudioActivity state
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        listeningText = buildListeningText(currentItem);
                    }
                }
                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to, AppInfo.appTitle(this, appLabelIndex));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                drawerMenuClicked = true;
                break;
            }
            case R.id.refresh: {
                // Refresh the list
                saveListState();
                // The scroll position is saved before expansion rebuilds the list.
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                drawerMenuClicked = true;
                break;
            }
        }

        return drawerMenuClicked || super.onOptionsItemSelected(item);
    }

    private void updatePlayPauseButtons(boolean playing){
        // Pause shows only when playing and the service plays this list; for example, playing true
        // while the service plays another list still shows play.
        boolean showPauseButton = (playing && isPlayingCurrentPlaylist()) ? true : false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys mirror those read in onCreate.
        super.onSaveInstanceState(outState);

        // Save certain state to destroy and restore the track list fragment
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh flags are saved so a recreated menu matches.
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: if access is now granted and a request is
        // pending, it moves on to the storage permission; otherwise the pending request is
        // dropped.
        if (requestCode == SETTINGS_ACTION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1)
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionArg);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Request the WRITE_EXTERNAL_STORAGE permission, then set the sound
    private void requestStoragePermission(final int action, int index) {
        // Records the pending action first so the permission callback can finish it.
        pendingPermissionRequest = action;
        pendingPermissionArg = index;

        // When not granted, either a rationale dialog precedes the request or the system prompt
        // appears at once; the request code is the action, which onRequestPermissionsResult
        // matches.
        if (ContextCompat.checkSelfPermission(Audioplayer_1591392189_22c0fd1ac2.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audioplayer_1591392189_22c0fd1ac2.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // User was asked permission before, and asked to show a request message
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored action as request code; the dialog callback runs
                                // later, while the fields still hold it.
                                ActivityCompat.requestPermissions(Audioplayer_1591392189_22c0fd1ac2.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending request.
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
                return;
            }
            // User was not asked for permission - try again
            ActivityCompat.requestPermissions(Audioplayer_1591392189_22c0fd1ac2.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            return;
        }

        // Permission was granted
        switch (action) {
            // Already granted, so the sound is set immediately.
            case RINGTONE_MENU_GROUP_ID:
                setRingtoneFromItem(index, RINGTONE_TYPE_RINGTONE);
                break;
            case NOTIFICATION_MENU_GROUP_ID:
                setRingtoneFromItem(index, RINGTONE_TYPE_NOTIFICATION);
                break;
            case ALARM_MENU_GROUP_ID:
                setRingtoneFromItem(index, RINGTONE_TYPE_ALARM);
                break;
        }

        // Clear action pair
        pendingPermissionRequest = -1;
        // Cleared after the granted path; the prompt paths return early and keep the pair for
        // onRequestPermissionsResult.
        pendingPermissionArg = -1;
    }

    // Checks if the app can write to system settings
    @TargetApi(23)
    private boolean canWriteSettings() {
        boolean granted = true;

        // Before API 23 there is no separate write-settings grant, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            granted = Settings.System.canWrite(this);
        return granted;
    }

    // Asks the user to allow writing system settings
    private void requestWriteSettingsPermission(final int action, int index) {
        pendingPermissionRequest = action;
        pendingPermissionArg = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the settings page for this app's package; the result returns to
                        // onActivityResult with SETTINGS_ACTION.
                        intent.setData(Uri.parse("package:com.solrivio.quran.uzbekmp3"));
                        startActivityForResult(intent, SETTINGS_ACTION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    @Override
    public void onStart() {
        // Setup here pairs with teardown in onStop, so each started period binds once and
        // registers each receiver once.
        super.onStart();

        // Read playlist player type from settings
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (serviceBound == false) {
            // Binds with auto-create only when no bind is in flight; onServiceConnected completes
            // the setup.
            if (bindPending == false) {
                bindPending = true;
                Intent intent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Set up a broadcast receiver to get messages from the AudioService
        if (audioServiceReceiver == null) {
            // Set up filters for intents that can be handled by the receiver
            IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR");
            // Each filter adds the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the broadcast receiver to listen for intents
            audioServiceReceiver = new AudioServiceReceiver();
            // Receivers are registered only when absent, since onStop nulls them after
            // unregistering.
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Set up a broadcast receiver to get messages from the SetRingtoneService
        if (setRingtoneReceiver == null) {
            // Set up filters for intents that can be handled by the receiver
            IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the broadcast receiver to listen for intents
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Set up a broadcast receiver to get messages from the PlaylistManager
        if (playlistManagerReceiver== null) {
            // Set up filters for intents that can be handled by the receiver
            IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the broadcast receiver to listen for intents
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the playback UI components to reflect the current state of the service
        updatePlaybackUi();
    }

    // Update the seek/progress bar to reflect the current state of the service
    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // Active only when the service plays this list; otherwise the controls reset to defaults
        // and the title shows no_track.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The seek bar maximum equals the track duration, so positions map one to one onto
                // it.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced from the service only when none is set yet or it shows the
                // placeholder.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getCurrentTitle();
                    setTrackTitle(title);
                }
                int position;
                String durationStr;
                // -1 from the service means no position and is shown as 0:00; the duration follows
                // the same rule.
                position = audioService.getProgress();
                if (position != -1) {
                    seekBar.setProgress(position);
                    durationStr = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    durationStr = "0:00";
                }
                setCurrentTimeText(durationStr);
                position = audioService.getDuration();
                if (position != -1) {
                    durationStr = TimeFormatter.format(position);
                } else {
                    durationStr = "0:00";
                }
                setTotalTimeText(durationStr);

                // Starts the self-repeating progress updater while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek the service; progress set by the updater does not trigger a
            // seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                    if (fromTouch)
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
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

            // Update play/pause buttons
            boolean isPlaying = (audioService != null && audioService.isPlaying());
            // Play or pause is chosen from the service's actual playing state.
            updatePlayPauseButtons(isPlaying);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Show defaults
            showCurrentTime();

            // Update play state icons in list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Tears down what onStart set up, after saving an expandable list unless the manager is
        // already saving.
        super.onStop();

        // Save the playlist when leaving the Activity
        if (playlistExpandable && Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.isSaving(this) == false)
            savePlaylist();

        // Clean up cache related objects
        if (cacheTask != null) {
            // Cancels the cache task with interruption.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound == true) {
            // Unbinding clears both flags so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister GUI-specific broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear state
        titleView = null;
        // Dropping view references forces fresh lookups when the activity returns.
        seekBar = null;

        // Collapses the refresh progress and clears its pending flag.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancel background processes
        if (trackInfoTask != null) {
            // Cancels any running info fetch and drops the fetch state.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // The service reference is dropped last.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id){
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Indeterminate spinner shown while the info loads.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a task runs: it cancels it, clears pendingItem and
                // removes the dialog; a cancel after the task finished does nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            case DIALOG_TRACK_INFO_DETAILS: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog fills it before each showing.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag so a recreated activity does
                                // not refill the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each showing of a managed dialog, including after recreation.
        super.onPrepareDialog(id, dialog);

        switch (id){
            case DIALOG_TRACK_INFO_DETAILS:
                // Recreate the track info dialog after a rotation or app restart
                if (showingTrackInfo && trackInfoView != null) {
                    // Set track title
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // Each section below shows its heading, divider and text only when its value
                    // is non-empty and hides all three otherwise; the title falls back to
                    // track_has_no_title.
                    if (titleView != null)
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Set track artist
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set album title for current track
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set the year of this MP3 file
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set shoutcast info
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // Set item description
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it applies after the dialog lays out its
                            // text; trackInfoScrollY is 0 for new dialogs and the saved offset
                            // after rotation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Starts the fetch for pendingItem; with no item a toast reports it and the dialog
                // is removed.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream info unless the URL equals lastBadHtml, in which
                    // case empty info is shown.
                    if (item.source.isLive()) {
                        // Show or update Shoutcast info
                        if (hasNewHtml(item.url)) {
                            pendingItem = item;
                            StreamInfoTask.DownloadCallback shoutcastListener = new StreamInfoTask.DownloadCallback() {
                                @Override
                                public void onInfo(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(item, shoutcastInfo, null);
                                }
                            };
                            // The task result comes back through onInfo, which calls
                            // showTrackInfo.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(shoutcastListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.url});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.none(), null);
                        return;
                    }

                    pendingItem = item;
                    TrackInfoCallback infoLoadedListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo tags) {
                            // Show track info
                            showTrackInfo(item, ShoutcastInfo.none(), tags);
                        }
                    };
                    // Assets are read through a file descriptor, other items by URL.
                    if (item.isAsset() == true) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoLoadedListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = item.url;
                            // A non-empty folder prefixes the asset path; for example folder audio
                            // and url x.mp3 give audio/x.mp3.
                            if (playlist.folder != null && "".equals(playlist.folder) == false)
                                assetPath = playlist.folder + '/' + assetPath;
                            assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // details dialog shows the item's own title with no tags.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        showTrackInfo(item, null, null);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Non-asset items are read from their URL by the file task.
                    FileInfoTask fileInfoTask = new FileInfoTask(infoLoadedListener);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(new String[]{item.url});
                } else {
                    // Posted so the dialog is removed after preparation finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                Toast.makeText(Audioplayer_1591392189_22c0fd1ac2.this, R.string.error_unable_to_access_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    }

    private boolean hasNewHtml(String uri) {
        boolean result = false;

        // True for any non-null URL different from lastBadHtml; a null URL is never new.
        if (uri != null && uri.equals(lastBadHtml) == false)
            result = true;
        return result;
    }

    /**
     * Builds share text as the title, then album, artist and year in parentheses joined by commas,
     * then the URL for named items. For example, title T with only artist B gives T (B). Without a
     * title the URL alone is used.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listenText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                listenText = title;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean albumAvailable = (album != null && album.length() > 0);
                boolean artistAvailable = (artist != null && artist.length() > 0);
                boolean yearAvailable = (year != null && year.length() > 0);
                if (albumAvailable || artistAvailable || yearAvailable) {
                    // Title (album, artist, year)
                    listenText = listenText + " (";
                    if (albumAvailable) {
                        listenText = listenText + album;
                        if (artistAvailable)
                            listenText = listenText + ", " + artist;
                        if (yearAvailable)
                            listenText = listenText + ", " + year;
                    } else {
                        if (artistAvailable) {
                            listenText = listenText + artist;
                            if (yearAvailable)
                                listenText = listenText + ", " + year;
                        } else {
                            if (yearAvailable)
                                listenText = listenText + year;
                        }
                    }
                    listenText = listenText + ")";
                }

                if (audioItem.isNamed()) {
                    if (listenText.length() > 0)
                        listenText = listenText + " ";
                    listenText = listenText + audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                    listenText = audioItem.url;
            }
        }

        // Wrapped in the listening_to string even when listenText is empty.
        String result = getString(R.string.listening_to, listenText);
        return result;
    }

    // Show the track info dialog
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
        // Reset the track info tasks
        trackInfoTask = null;
        // Fetch state is cleared at once, so saved state no longer marks a fetch as pending.
        pendingItem = null;

        if (handler != null) {
            // Dialog changes are posted to the handler's thread because task callbacks call this
            // method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // none() is compared by identity; real stream info adds its description under
                    // the title and a block of status, listener counts and bitrate lines.
                    if (info != null && info != ShoutcastInfo.none()) {
                        String crlf = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getDescription().length() > 0 )
                            trackInfoTitle = item.title + crlf + crlf + info.getDescription();

                        trackInfoShoutcast =
                                getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + crlf +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Missing tags give empty strings, which hide those dialog sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;

                    // New dialogs start scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_DETAILS);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group id set in requestStoragePermission; a grant sets the
        // sound for the stored index.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    // Request was granted - finish the operation
                    setRingtoneFromItem(pendingPermissionArg, RINGTONE_TYPE_RINGTONE);
                break;
            case NOTIFICATION_MENU_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    // Request was granted - finish the operation
                    setRingtoneFromItem(pendingPermissionArg, RINGTONE_TYPE_NOTIFICATION);
                break;
            case ALARM_MENU_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    // Request was granted - finish the operation
                    setRingtoneFromItem(pendingPermissionArg, RINGTONE_TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear action pair
        pendingPermissionRequest = -1;
        // The pending pair is cleared for every request code, including codes passed to the base
        // class.
        pendingPermissionArg = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591392189_22c0fd1ac2_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the material key.
        boolean reachable = parentChecker.check(this, "material");
        return reachable;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void applyThemeColors(int titleTextColor) {
        // Set view icon colors based on current palette (toolbarTextColor) or theme default
        if (titleTextColor == -1) {
            // Without a palette color the active color comes from the toolbar theme; when the
            // theme attribute resolves to 0 the previous active color stays.
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = ThemeUtils.colorOf(ThemeUtils.themedContext(this, toolbarTheme));
        } else {
            activeColor = titleTextColor;
        }
        // Inactive starts equal to active and is tinted from it when a toolbar theme exists.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.tinted(ThemeUtils.themedContext(this, toolbarTheme), activeColor);

        // Set view icon colors to the selected color
        ImageView imageView;
        // Controls and time texts take the active color; the shuffle and repeat indicators start
        // inactive until their update methods retint them.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    @Override
    protected void setContentView() {
        // Inflates the audio_main layout for the base class.
        setContentView(R.layout.audio_main);
    }

    // Synchronizes the cache states of the playlist items with the cache service and the player
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Runs off the UI thread and returns whether any cache record changed. With a service,
         * stale playing states are stopped and the current item gets its live state; without one,
         * only finished and downloaded records are checked against their files.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // Two policy flags: whether downloaded files count as present, and whether queued
                // downloads may start now.
                boolean storageReadable = CachePolicy.keepDownloaded();
                boolean online = CachePolicy.downloadQueued();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of its current item.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // Each pass checks isCancelled so the cancel in onStop ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSame(currentItem);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A finished record whose file is missing, or whose storage does
                                // not count, is marked unfinished.
                                if (cacheItem.finished) {
                                    if (!(storageReadable && cachedFileExists(cacheItem.path))) {
                                        audioCacheService.setItemFinished(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && cachedFileExists(cacheItem.path)) {
                                        audioCacheService.setItemFinished(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when allowed; records still
                                // marked playing or streaming that are not the service's current
                                // item are set to STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and no update when stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the finished and downloaded checks run.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.finished) {
                                    if (storageReadable && cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFinished(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && cachedFileExists(cacheItem.path)) {
                                        audioCacheService.setItemFinished(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // Boxed to a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only for a run that finished uncancelled and changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
