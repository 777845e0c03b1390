/*
 * Shows a list of audio tracks with transport, shuffle and repeat controls, and drives playback by
 * binding to AudioService, sending it action intents and redrawing from its local broadcasts. The
 * activity's Playlist is handed to the service, or replaced by the service's copy, whenever the
 * two match, so both follow one track list. A playlist manager service loads, expands and saves
 * that list through its static current playlist, and PlaylistManagerReceiver applies its answers.
 * onStart binds and registers receivers; onStop saves, unbinds and unregisters.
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

import com.solrivio.quran.uzbekmp3.Playlist.PlaylistExpander;
import com.solrivio.quran.uzbekmp3.Playlist.RepeatMode;
import com.solrivio.quran.uzbekmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener that refreshPlaylistView passes, three times over as this, to each new PlaylistAdapter.
 * Taps and long presses on rows therefore arrive in onItemClick, onCreateItemContextMenu and
 * onContextItemSelected, where the track index from the adapter is used directly against the
 * activity's playlist field.
 */
public class Audioplayer_1591392199_9ecc2b31b6 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * One ParentChecker is shared by every instance of the activity; isParentReachable asks it
     * with the "material" key and returns whatever it answers.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    /**
     * Besides laying out the rows, it supplies the first fully visible row that saveScrollPosition
     * stores and that restoreScrollPosition scrolls back to whenever the list is shown again.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily so they can be found after the controls stub has inflated;
     * updatePlayPauseButtons keeps exactly one of the two visible, pause while this playlist plays
     * and play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each view is cached after its first findViewById; onStop and playTrack set trackTitleView
     * and seekBar back to null so the next update looks them up again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * bindRequested blocks a second bindService call from onStart while a bind is still
     * outstanding, and serviceBound turns true only once onServiceConnected runs. onStop clears
     * both after unbinding, so the next start binds again.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Null until the service connects and again after onDestroy, which is why nearly every use
     * checks it first; onServiceDisconnected clears only the bound flag and leaves this reference
     * set.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the AudioService is taken from its serviceRef,
            // and the connection counts as bound even if that lookup gives null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are redrawn first so the seek bar, times and title reflect whatever the
            // service is already playing before the playlists are reconciled below.
            refreshPlayerUi();
            // Keep the time display blinking while the service is paused on this playlist
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Synchronize the service copy of the playlist with the activity copy
            if (playlist != null && audioService != null) {
                Playlist rxPlaylist = audioService.getPlaylist();
                // A service with no tracks takes the activity's list at start position zero with
                // auto-play turned off, so binding alone does not start any sound.
                if (rxPlaylist == null || rxPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both lists match, the activity drops its own copy and adopts the
                    // service's object, and the adapter is repointed at it, so index changes made
                    // on either side are seen by both. A non-matching list that the service is
                    // playing for something else is left untouched.
                    if (playlist.matches(rxPlaylist)) {
                        playlist = rxPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(rxPlaylist);
                        }
                    }
                }
                // A track index from the launch intent wins over autoPlayPending; each is cleared
                // once used, so a later reconnect after onStop and onStart does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Both modes come from saved preferences first, so the indicators show what the user
            // last chose even when the service or playlist holds other values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays, so calls made before a
            // reconnect still go to the object that was bound.
            serviceBound = false;
        }
    };

    /**
     * True when Playlist.needsExpansion reports that the resource tracks must be expanded by the
     * playlist manager; it then governs loading in onCreate and onRestart and saving in onStop,
     * and it survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * The activity's copy of the track list; after a matching bind or a sync it may be the very
     * object the service plays from, so changes to it can affect playback.
     */
    private Playlist playlist;

    private View trackInfoView;
    /**
     * Contents of track info dialog 2, filled by fillTrackInfo and the tag callbacks, and written
     * to the saved instance state so the dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be on screen; cleared by its OK button or by cancelling it, and
     * saved so onCreate knows the dialog was open.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; onPrepareDialog reads it
     * to start the fetch, and it is saved as a Parcelable so a fetch interrupted by recreation
     * starts again.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task, cancelled when dialog 3 is cancelled or the activity is destroyed,
     * and cleared by each result path.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose info fetch gave nothing; isNewHtml compares against it so
     * that URL is not queried again. Volatile makes a write from the info callback visible to
     * every thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null before the menu exists or after it was removed; both spinner
     * helpers check it before touching it.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh spinner requested before refreshItem existed; onCreateOptionsMenu starts
     * it once the item is found, and it is saved across recreation.
     */
    private boolean progressPending;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheConnection cacheSession;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file name is switched to before mergeAndDeleteFile is given the
            // file named after this activity, so these two calls must keep this order.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audioplayer_1591392199_9ecc2b31b6_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Local broadcasts stay inside this app's process; all three receivers are registered with
     * this manager in onStart and removed from it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so no cache reconciliation keeps running for a stopped
     * activity.
     */
    private CacheUpdateTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Ringtone request waiting on a permission or settings screen: code 1 for ringtone, 2 for
     * notification, 3 for alarm, plus the track index. Both are -1 when nothing waits and are
     * reset after each result, refusal or dismissal.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * -1 until onCreate fills it from AppInfo.appTheme; it is later passed to AppInfo.appTitle
     * when the share text falls back to the app title.
     */
    int accentColor = -1;
    private int toolbarColor;

    /**
     * Tint for enabled controls and for shuffle or repeat when on, while inactiveColor tints the
     * indicators when off. Both start equal, and applyToolbarTheme recomputes them from the theme
     * or the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * These switches are not changed anywhere else, so the track context menu offers only track
     * info and share, and the ringtone, notification and alarm branches of onContextItemSelected
     * find their switch false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * The last text given to setTrackTitle; several paths compare it with the no_track string to
     * decide whether to replace the title, and it is saved across recreation.
     */
    private String statusText;
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Reused by showToast so a new message replaces the one on screen instead of queueing another
     * toast behind it.
     */
    private Toast toast = null;
    /**
     * Current blink phase; it starts false, so the first tick hides the elapsed time and the next
     * one shows it.
     */
    private boolean blinkOn = false;
    // Toggles the visibility of the current time display
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after the visibility is applied, so the view alternates hidden, shown,
                // hidden on successive ticks for as long as blinker runs.
                blinkOn = !blinkOn;
            }
        }
    });

    // Receives the broadcasts sent by the audio service.

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the controls from AudioService broadcasts; everything is skipped unless the
         * service is playing the same playlist as this activity, so events from another list never
         * change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore changes that are not for the playlist we're playing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
                intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for a missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // New track and still not playing yet
                    case Preparing:
                        // Preparing means a new track was chosen: the title is taken from the
                        // service, the pause button is shown, blinking stops, and the position
                        // resets to 0:00 before sound starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Track is playing
                    case Playing:
                        // refreshPlayerUi also sets the seek bar maximum to the new duration and
                        // schedules progressUpdater while the service plays.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Track is paused
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the position but blinks the elapsed time until a later
                        // Playing, Preparing or Stopped state calls resetBlink.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Track is stopped
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Don't overwrite the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so each row can show the current state
                // of its track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // refreshPlayerUi takes from getDuration, and TimeFormatter turns it into the
                    // elapsed text.
                    int seekPosition = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string. Non-empty text is blanked while
                // the service is stopped, unless the title is still unset or already reads
                // no_track, in which case the new text is shown.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Don't overwrite the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action)) {
                // An error broadcast without a message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the activity's
     * copy, takes the saved shuffle and repeat modes, is synced to the service and shown; no saved
     * list starts an expansion; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Because && binds tighter than ||, reloadServicePlaylist below is true only when the
            // service is bound and either has no playlist or has one matching the activity's list.
            // It is computed before playlist is replaced, so the test uses the old list.
            if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only if it has none or is using the current one
                boolean reloadServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));
                // Modes are read before the playlist is swapped so the loaded list takes the
                // user's saved shuffle and repeat modes rather than whatever was stored with it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The sync keeps the service's current track where it can; when
                    // reloadServicePlaylist holds, the list is handed to the service again just
                    // below with its start position reset.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved back through the manager right away, which also
                    // makes it the manager's current playlist.
                    savePlaylist();

                    if (reloadServicePlaylist) {
                        // audioService cannot be null here, since reloadServicePlaylist is false
                        // whenever it is.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // Same blink restart as on connection, so a paused service still flashes its
                    // elapsed time after a reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so build one from the resources
                expandPlaylist();
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except the list is not saved here, because expandPlaylist
                // asked the manager to save after expanding, and the spinner is hidden even when
                // no playlist came back.
                boolean reloadServicePlaylist = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (reloadServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist is saved
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // spinner, and any other error is ignored here.
                String stateString = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus errorState = PlaylistStatus.valueOf(stateString);
                    switch (errorState) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591392199_9ecc2b31b6_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private final Handler handler = new Handler();
    private int rotation = -1;
    private int autoPlayTrack = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 means no toolbar swatch, so the controls keep their background; the accent still goes to
     * applyToolbarTheme, where -1 falls back to the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the lowercase type name with an "_event" suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Negative indices from the adapter are ignored; any other index is played through playTrack.
     */
    @Override
    public final void onItemClick(int selectedIndex) {
        if (selectedIndex < 0) {
            return;
        }
        playTrack(selectedIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, so
     * onContextItemSelected recovers both from the chosen MenuItem. An index outside the playlist
     * produces an empty menu, and the track info entry needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.hasIndex(index)) {
            AudioItem rxItem = playlist.getItem(index);
            if (rxItem != null) {
                menu.setHeaderTitle(rxItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone requires a phone radio
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Respond to Option Menu selections

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case sets handled when it consumed the item; the shuffle cases leave it false, so
        // those selections also reach the superclass, and the repeat cases count only when a
        // playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            // Shuffle
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes to the service as a started-service intent built from
                    // its own stop action and class, so it arrives through onStartCommand rather
                    // than through the binder.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Expand playlist
            case R.id.refresh:
                // The row position is saved first so restoreScrollPosition, run when the expanded
                // list is shown, returns to the same place.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                // Text is chosen in order: the service's current title, plus the URL for a named
                // item; otherwise the activity's current item through describeItem; otherwise the
                // app title. For title "X" on a named item with URL "u", the result is the
                // listening_to string for "X" followed by " u".
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getCurrentTitle();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isNamed()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.appTitle(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // Respond to context menu selections

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Track item
        int itemId = item.getItemId();
        // An item id of -1 carries no track and goes straight to the superclass; otherwise the
        // group id selects the action, handled groups return true at the end, and unknown groups
        // go to the superclass.
        if (itemId != -1) {
            Intent cacheIntent;
            switch (item.getGroupId()) {

                // Play from the cache, downloading first if needed
                case 11: {
                    // Group 11 plays from the cache: a play intent for AudioService is wrapped in
                    // a PendingIntent and given to the cache service to fire after the download,
                    // together with a PendingIntent that reloads the saved playlist file. Live and
                    // non-cacheable items are skipped.
                    if (playlist != null) {
                        AudioItem rxItem = playlist.getItem(itemId);
                        if (rxItem != null && rxItem.isCacheable() && !rxItem.source.isLive()) {
                            // Separate RequestCodes.next values keep the play and load
                            // PendingIntents distinct, since PendingIntents that differ only in
                            // their extras are otherwise treated as the same one by the system.
                            int requestCode = RequestCodes.next();
                            Playlist rxPlaylist = playlist;
                            String assetName = rxItem.title;
                            Intent playIntent = new Intent(
                                    "com.solrivio.quran.uzbekmp3.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                            if (rxPlaylist != null) {
                                playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", rxPlaylist.id);
                            }
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.getActionPrefix());
                            if (assetName != null && !assetName.isEmpty()) {
                                playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", assetName);
                            }
                            Intent loadIntent = Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1591392199_9ecc2b31b6_playlist.json");
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise AudioCacheService is started with a DOWNLOAD intent
                                // carrying the same URL, the auto-play flag and the pending play
                                // intent.
                                if (cacheService != null) {
                                    cacheService.downloadFile(rxItem.url, false, true, pendingPlay);
                                } else {
                                    Intent playService = new Intent(
                                            "com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    playService.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", rxItem.url);
                                    playService.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true);
                                    playService.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(playService);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Set Ringtone
                case 1:
                    // Each of groups 1 to 3 runs only when its switch allows it, then checks the
                    // system write-settings permission first; without it the user is sent to the
                    // settings screen and the request resumes in onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsFor(1, itemId);
                        }
                    }
                    break;

                // Set Notification Sound
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsFor(2, itemId);
                        }
                    }
                    break;

                // Set Alarm Sound
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsFor(3, itemId);
                        }
                    }
                    break;

                // Share
                case 4:
                    // A share needs both a playlist and an item at the index; otherwise a toast
                    // explains why no share chooser opens.
                    if (shareAllowed) {
                        Intent intent = null;
                        String shareText = "";
                        if (playlist != null) {
                            AudioItem rxItem = playlist.getItem(itemId);
                            if (rxItem != null) {
                                shareText = describeItem(rxItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.appTitle(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Show track info
                case 6: {
                    // Remembers the item and opens progress dialog 3; onPrepareDialog starts the
                    // info fetch for gettingTrackInfo, and the result later replaces dialog 3 with
                    // dialog 2.
                    AudioItem rxItem;
                    if (playlist != null) {
                        rxItem = playlist.getItem(itemId);
                        if (rxItem != null) {
                            gettingTrackInfo = rxItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }

                // Pause item
                case 16: {
                    // Group 16 pauses the service only when it plays this playlist and the chosen
                    // index is playable; the pause action itself targets the service, not a
                    // particular index.
                    boolean rightItemPlaying = false;
                    if (audioService != null && playlist != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (playlist.isPlayable(itemId)) {
                                rightItemPlaying = true;
                            }
                        }
                    }
                    if (rightItemPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        cacheIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(cacheIntent);
                    }
                    break;
                }

                // Stop item
                case 17: {
                    boolean rightItemPlaying = false;
                    if (audioService != null && playlist != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (playlist.isPlayable(itemId)) {
                                rightItemPlaying = true;
                            }
                        }
                    }
                    if (rightItemPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        cacheIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(cacheIntent);
                    }
                    break;
                }

                // Reset the item's progress
                case 18: {
                    // Group 18 rewinds the playing track when the service plays this playlist and
                    // zeroes the cached progress for the chosen URL when a cache service is bound;
                    // rows are redrawn only if one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean rightItemPlaying = isPlayingCurrentPlaylist() && playlist.isPlayable(itemId);
                        boolean updated = false;
                        if (rightItemPlaying) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getItemUrl(itemId), 0);
                            }
                            updated = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(
                                        playlist.getItemUrl(itemId), 0);
                                updated = true;
                            }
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

                // Play item
                case 14:
                case 15:
                    // Groups 14 and 15 both start the chosen track.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Queue for download
                case 12: {
                    // Group 12 queues a download only for cacheable, non-live items, directly on a
                    // bound cache service or through a DOWNLOAD intent with auto-play off.
                    AudioItem rxItem = null;
                    if (playlist != null) {
                        rxItem = playlist.getItem(itemId);
                    }
                    if (rxItem != null && rxItem.isCacheable() && !rxItem.source.isLive()) {
                        if (cacheService == null) {
                            Intent queueService = new Intent(
                                    "com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueService.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", rxItem.url);
                            queueService.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);
                            cacheIntent = queueService;
                        } else {
                            cacheService.download(rxItem.url);
                            cacheIntent = null;
                        }
                        if (cacheIntent != null) {
                            startService(cacheIntent);
                        }
                    }
                    break;
                }

                // Dequeue from download
                case 13: {
                    // Group 13 needs a bound cache service; with none, nothing is cancelled.
                    AudioItem rxItem = null;
                    if (playlist != null && cacheService != null) {
                        rxItem = playlist.getItem(itemId);
                        if (rxItem != null) {
                            cacheService.cancelDownload(rxItem.url);
                        }
                    }
                    break;
                }

                // Delete cached item
                case 19: {
                    // Group 19 removes the cached file, directly through a bound cache service or
                    // else through a DELETE intent to AudioCacheService.
                    AudioItem rxItem = null;
                    if (playlist != null) {
                        rxItem = playlist.getItem(itemId);
                        if (rxItem != null) {
                            if (cacheService == null) {
                                Intent dismissService = new Intent(
                                        "com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                dismissService.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", rxItem.url);
                                cacheIntent = dismissService;
                            } else {
                                cacheService.deleteFile(rxItem.url);
                                cacheIntent = null;
                            }
                            if (cacheIntent != null) {
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the views, restores saved state, then either asks the playlist manager for the
        // playlist or builds it at once from resource arrays; binding to the service waits until
        // onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1591392199_9ecc2b31b6_activity_title);

        // The controls come from a ViewStub; an inflated id of -1, View.NO_ID, keeps the id that
        // the inflated layout's root already has.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View controlView = stub.inflate();
            if (controlView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up the control buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip relaying out the whole list when adapter contents
        // change without changing its size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once from the app theme; -1 marks it as not yet set.
        if (accentColor == -1) {
            accentColor = AppInfo.appTheme(this);
        }

        boolean restoringTrackInfo;
        // Keys match those written in onSaveInstanceState. restoringTrackInfo becomes true when
        // either dialog was showing or a fetch was pending, which changes the maximum age later
        // passed to loadPlaylist from one day to zero.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title view gets its previous text back before the service reconnects.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Track to play automatically, e.g. when coming from a notification
        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play track, so recreating the activity after rotation
        // does not start that track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Read playlist and unpack if necessary
        if (!Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.isLoadingOrExpanding(this)) {
            // The resource arrays decide whether the manager must expand the list; if so, the
            // saved list is requested and the refresh action is offered in the menu.
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audioplayer_1591392199_9ecc2b31b6_track_types, R.array.Audioplayer_1591392199_9ecc2b31b6_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is reused, unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built here from the track files, titles,
                // descriptions and types arrays, with the same id and source that expandPlaylist
                // uses and the saved shuffle and repeat modes, and shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audioplayer_1591392199_9ecc2b31b6/playlist_30";
                expander = expander.withResources(this,
                        R.array.Audioplayer_1591392199_9ecc2b31b6_track_files,
                        R.array.Audioplayer_1591392199_9ecc2b31b6_track_titles,
                        R.array.Audioplayer_1591392199_9ecc2b31b6_track_descriptions,
                        R.array.Audioplayer_1591392199_9ecc2b31b6_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.source = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is already loading or expanding, flags are recomputed only on a
            // fresh start because a recreated activity restored them from the bundle; a running
            // expansion gets its spinner, which waits in progressPending until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audioplayer_1591392199_9ecc2b31b6_track_types, R.array.Audioplayer_1591392199_9ecc2b31b6_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // Change the volume control to use music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into contentAdLayout; onDelayedAdLoad shows them again once they are ready.
        AdHelper.show(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes the controls take the toolbar theme's color.
        applyToolbarTheme(-1);
    }

    /**
     * Sets activeColor from newColor, or from the toolbar theme when newColor is -1, then derives
     * inactiveColor from it with ThemeUtils.tinted and tints every control. With -1 and no toolbar
     * theme, activeColor keeps its previous value and inactiveColor equals it. The shuffle and
     * repeat indicators start inactive until their update methods recolor them.
     */
    private void applyToolbarTheme(int newColor) {
        // -1 means the active color is taken from the toolbar theme
        if (newColor == -1) {
            int paletteId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (paletteId != 0) {
                newColor = ThemeUtils.colorOf(ThemeUtils.themedContext(this, paletteId));
                activeColor = newColor;
            }
        } else {
            activeColor = newColor;
        }

        // Inactive is a more subtle version of the active color
        inactiveColor = activeColor;
        int paletteId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (paletteId != 0) {
            inactiveColor = ThemeUtils.tinted(ThemeUtils.themedContext(this, paletteId), activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleView != null) {
            indicatorShuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null) {
            indicatorRepeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Managed dialogs: id 3 is the indeterminate progress shown while tags are fetched, id 2 the
     * track info view; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int code) {
        Dialog d;
        switch (code) {

            // Progress while getting additional track info
            case 3: {
                ProgressDialog progDialog = new ProgressDialog(this);
                d = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch, forgets the item and removes the dialog
                // so it is rebuilt next time; with no task running, cancelling just dismisses it.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            // Track info
            case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // Clearing the flag stops the dialog from being brought back after
                        // recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            }

            default:
                d = super.onCreateDialog(code);
                break;
        }
        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing visible, the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a spinner requested earlier starts
        // now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.show(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled and references to the fetched item and the service are
        // dropped before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int code, Dialog d) {
        super.onPrepareDialog(code, d);
        switch (code) {

            // Display the track info
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set; the title line always
                // shows, falling back to track_has_no_title, and each other field shows its
                // heading, divider and text only when its value is non-empty.
                if (showingTrackInfo && trackInfoView != null) {

                    // Title line. Always present.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        }
                        else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist field
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Album field
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Year line
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast line
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Description field
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position once laid out
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Start getting the track info
            case 3: {
                // Starts the fetch for gettingTrackInfo. A live source uses StreamInfoTask unless
                // its URL failed before, in which case the empty ShoutcastInfo is shown at once;
                // files and assets use tag tasks that report through TrackInfoCallback.
                final AudioItem rxItem = gettingTrackInfo;
                if (rxItem != null) {
                    if (rxItem.source.isLive()) {
                        // Stream metadata is only fetched again for a URL that has not failed before
                        if (isNewHtml(rxItem.url)) {
                            gettingTrackInfo = rxItem;
                            StreamInfoTask.DownloadCallback gsn = new StreamInfoTask.DownloadCallback() {

                                @Override
                                public final void onInfo(ShoutcastInfo info) {
                                    // Both null and the shared empty instance count as failure.
                                    // The comparison is by reference to ShoutcastInfo.none().
                                    if (info == null || info == ShoutcastInfo.none()) {
                                        lastBadHtml = rxItem.url;
                                    }
                                    // Success and failure both end in showTrackInfo, which swaps
                                    // the progress dialog for the info dialog.
                                    showTrackInfo(rxItem, info);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(gsn);
                            // Stored before execute so cancelling dialog 3 can reach the task.
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{rxItem.url});
                        }
                        else {
                            showTrackInfo(rxItem, ShoutcastInfo.none());
                        }
                        break;
                    }
                    gettingTrackInfo = rxItem;
                    TrackInfoCallback fsn = new TrackInfoCallback() {

                        @Override
                        public final void onTrackInfo(TrackInfo tags) {
                            // A null tags object leaves the title null and the other fields empty.
                            // The item's own title from fillTrackInfo is replaced only by a
                            // non-empty tag title, so tags with title "" and artist "A" show the
                            // item title with artist "A".
                            final String title = tags != null ? tags.title : null, album = tags != null ? tags.album : "";
                            final String artist = tags != null ? tags.artist : "", year = tags != null ? tags.year : "";
                            // Pending state is cleared at once, while the dialog work is posted to
                            // handler, which belongs to the thread that created the activity, so
                            // the dialogs change on that thread.
                            pendingTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // fillTrackInfo runs first because it blanks artist, album
                                        // and year; the tag values are written after it.
                                        fillTrackInfo(rxItem, null);
                                        if (title != null && title.length() > 0) {
                                            trackInfoTitle = title;
                                        }
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened by path, with the playlist folder prepended when set:
                    // folder "audio" and URL "a.mp3" give "audio/a.mp3".
                    if (rxItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fsn);
                        pendingTask = assetTask;
                        try {
                            String filename = rxItem.url;
                            String path = playlist.folder;
                            if (path != null && !"".equals(path)) {
                                filename = path + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the info dialog still opens, showing
                            // the item's own title and description.
                            ex.printStackTrace();
                            pendingTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        fillTrackInfo(rxItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read from its URL by FileInfoTask.
                        FileInfoTask fileTask = new FileInfoTask(fsn);
                        pendingTask = fileTask;
                        fileTask.execute(new String[]{rxItem.url});
                    }
                } else if (handler != null) {
                    // With no item to fetch, the progress dialog is removed by a posted runnable
                    // rather than inside this prepare callback.
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry matching the saved shuffle mode is checked; any mode other than
        // SEQUENTIAL checks the on entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId;
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = subMenu.findItem(menuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Starts from the off entry, so any repeat mode other than ONE_TRACK or ALL_TRACKS
                // checks off.
                int idOfActiveRepeatModeMenu = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        idOfActiveRepeatModeMenu = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idOfActiveRepeatModeMenu = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(idOfActiveRepeatModeMenu);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission and map to the ringtone, notification
        // and alarm types for the track saved in pendingTrackIndex; a denial or an empty result
        // does nothing. Pending values are cleared after every result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved each time the activity leaves the foreground.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped activity with an expandable list, the manager's last status picks
        // the next step: EXPANDED expands again, SAVED reloads a saved list up to one day old, and
        // any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus state =
                    Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item whose fetch was in progress is saved so onCreate can restart the fetch.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !bindRequested) {
            // The bind uses the START action with player type 0 and BIND_AUTO_CREATE, which
            // creates the service if it is not running; the result arrives in playerConnection.
            bindRequested = true;
            Intent startServiceIntent = new Intent(
                    "com.solrivio.quran.uzbekmp3.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
            bindService(
                    startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Create broadcast receiver if necessary
        if (audioReceiver == null) {
            // Receivers are created and registered only when null, and onStop unregisters and
            // nulls them, so each start registers each receiver once.
            IntentFilter intentFilter = new IntentFilter(
                    "com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Setup ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Setup playlist receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the controls from whatever is known before the bind completes; onServiceConnected
        // redraws them again.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {

        super.onStop();
        // Save the playlist
        if (playlistExpandable) {
            // An expandable list is saved unless the manager is already saving or expanding, so
            // two saves do not overlap.
            if (!Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Remove the cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind service connection
        if (serviceBound) {
            // Unbinding happens only for a completed bind; resetting bindRequested lets the next
            // onStart bind again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so the next refresh looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {

                // Play
                case R.id.play: {
                    // Play gives the service the activity's playlist and asks it to play the
                    // list's current index, or index 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
                        intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                // Pause
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Stop
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Previous track
                case R.id.prev:
                    // Previous and next go to the service only when it plays this playlist;
                    // otherwise they just move the activity's current index and redraw the rows,
                    // without any sound.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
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
                    break;

                // Advance to next track
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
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
                    break;

                // Shuffle Mode toggles
                case R.id.indicator_shuffle:
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                    // naming the new state.
                    ShuffleMode sMode = getShuffleMode();
                    if (sMode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat Mode cycles
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
                    // step with a toast.
                    RepeatMode rMode = getRepeatMode();
                    switch (rMode) {
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Moves the playlist's current index, then fetches the row's item from the adapter; nothing is
     * sent unless both the item and the service exist. The service receives the whole playlist and
     * the index with its play action, and if it is not bound yet the same intent is used to bind.
     */
    private void playTrack(int index) {
        PlaylistAdapter adapter;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem rxItem = null;
        if (adapter != null) {
            rxItem = (AudioItem) adapter.getItem(index);
        }

        if (rxItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
                startService(intent);
                // The cached title view is dropped so the next title update finds it again.
                trackTitleView = null;
                if (!serviceBound) {
                    // Bind to Service
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    // Copies the track to external storage and sets it as the given
    // ringtone type using a background service.
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Needs mounted external storage, a playlist and an item at the index; live streams are
        // rejected, and the ringtone type also needs a phone radio. SetRingtoneService receives
        // the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            AudioItem rxItem = null;
            if (playlist != null) {
                if (playlist.hasIndex(trackIndex)) {
                    rxItem = playlist.getItem(trackIndex);
                }
                if (rxItem != null) {
                    if (rxItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent msgIntent = new Intent(this, SetRingtoneService.class);
                    msgIntent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", rxItem);
                    msgIntent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    msgIntent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(msgIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pause is shown only when showPause is true and the service plays this playlist; in every
     * other case play is shown.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean invertedState = false;
        if (showPause && isPlayingCurrentPlaylist()) {
            invertedState = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (invertedState) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (invertedState) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when both the service and the activity have a playlist and the activity's matches
     * the service's; used throughout to decide whether service state and commands concern this
     * screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Settings.System.canWrite exists only from Android M, so earlier versions return true.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    /**
     * Assumes a radio when no TelephonyManager is available; otherwise any phone type except
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhoneRadio = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasPhoneRadio =
                    (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneRadio;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its button argument; dismissing
     * the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text from the item's title, with album, artist and year in parentheses as far
     * as present, and the URL appended for a named item; without a title it uses the URL alone.
     * Title "T" with artist "A" and year "Y" but no album gives "T (A, Y)", always wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem rxItem) {
        String playing = "";
        if (rxItem != null) {
            String mainData = rxItem.title;
            if (mainData != null && mainData.length() > 0) {
                String albumData = rxItem.album;
                String artistData = rxItem.artist;
                String yearData = rxItem.year;
                final boolean hasAlbum = (albumData != null && albumData.length() > 0);
                final boolean hasArtist = (artistData != null && artistData.length() > 0);
                final boolean hasYear = (yearData != null && yearData.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    playing += mainData + " (";
                    if (hasAlbum) {
                        playing += albumData;
                        if (hasArtist) {
                            playing += ", " + artistData;
                        }
                        if (hasYear) {
                            playing += ", " + yearData;
                        }
                    } else if (hasArtist) {
                        playing += artistData;
                        if (hasYear) {
                            playing += ", " + yearData;
                        }
                    } else if (hasYear) {
                        playing += yearData;
                    }
                    playing += ")";
                } else {
                    playing += mainData;
                }
                if (rxItem.isNamed()) {
                    if (playing.length() > 0) {
                        playing += " ";
                    }
                    playing += rxItem.url;
                }
            } else {
                // No title, so use the URI
                String streamData = rxItem.url;
                if (streamData != null && streamData.length() > 0) {
                    playing = rxItem.url;
                }
            }
        }
        return getString(R.string.listening_to, playing);
    }

    /**
     * The request code and track are stored before any dialog or permission request so the later
     * answers in the dialog listener or onRequestPermissionsResult can resume. With storage
     * permission already granted, the sound is set at once and the pending values cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first sees a
            // confirmation, and only OK leads to the permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code goes with the request so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1591392199_9ecc2b31b6.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the request goes straight to the system with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen that lets this package write settings; onActivityResult picks up
     * request 50 and retries with the stored values, while declining or cancelling clears them.
     */
    private void requestWriteSettingsFor(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsUpdate =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsUpdate.setData(Uri.parse("package:com.solrivio.quran.uzbekmp3"));
                                // Request code 50 marks this screen's result for onActivityResult.
                                startActivityForResult(settingsUpdate, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // If the user granted the settings permission, the stored request continues through
            // the storage permission check; otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the row saved by saveScrollPosition from this activity's own preferences, defaulting
     * to the first row.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * No fully visible row gives -1, which is stored as 0. The playback state name and current
     * index are written as well, and commit writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        prefsEdit.putString(
                                "playerState",
                                playlist.playbackState.name());
                        prefsEdit.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    // Save the playlist through the playlist manager service

    private void savePlaylist() {
        // The manager reads the list from its static current playlist, so setCurrentPlaylist must
        // run before the SAVE intent is sent; PlaylistManagerReceiver listens for the
        // PLAYLIST_SAVED or ERROR reply.
        Intent intent = new Intent(
                "com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.action.SAVE",
                null,
                this,
                Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.class);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591392199_9ecc2b31b6_playlist.json");
        Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hand the new playlist to the service, keeping its current track where possible

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; a service without a playlist simply
        // receives the new one at start position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist rxPlaylist = audioService.getPlaylist();
            if (rxPlaylist != null) {
                Playlist.reset();
                // When the service's list differs from the activity's and does not match the new
                // one, the service keeps its own list. Otherwise the current track carries over:
                // the service's index is kept if its item is the one playing, else the playing
                // item is sought with indexOf then indexOfUrl, and applied only if the new list
                // has that index.
                if (!rxPlaylist.isEqual(playlist)) {
                    if (!rxPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int rxIndex = rxPlaylist.getCurrentIndex();
                    if (rxIndex == -1 || !AudioItem.areSame(rxPlaylist.getItem(rxIndex), audioService.getCurrentItem())) {
                        AudioItem rxItem = audioService.getCurrentItem();
                        if (rxItem != null) {
                            rxIndex = newPlaylist.indexOf(rxItem);
                            if (rxIndex == -1) {
                                rxIndex = newPlaylist.indexOfUrl(rxItem.url);
                            }
                        } else {
                            rxIndex = -1;
                        }
                    }
                    if (newPlaylist.hasIndex(rxIndex)) {
                        newPlaylist.setCurrentIndex(rxIndex);
                    }
                }
                // The new list also takes the service's playback state before being handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Set the playlist mode in both the service and player copies

    private void setShuffleMode(ShuffleMode mode, String msg) {
        // The activity copy is reshuffled whenever SHUFFLE is chosen, even if it was already
        // shuffled.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist rxPlaylist = null;
        if (audioService != null) {
            rxPlaylist = audioService.getPlaylist();
        }
        if (rxPlaylist != null) {
            rxPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only if it isn't the activity copy
                boolean isSamePlaylist = false;
                if (playlist != null) {
                    isSamePlaylist = rxPlaylist.isSameTracks(playlist);
                }
                if (!isSamePlaylist) {
                    rxPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode name is stored under PLAYLIST_MODE, which getShuffleMode reads first from then
        // on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Set the repeat mode in both the service and player copies

    private void setRepeatMode(RepeatMode mode, String msg) {
        // The service gets the mode through its setter and the activity copy directly; the name is
        // then stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Stored names go through RepeatMode.valueOf, which throws for a name that is not a constant;
     * a missing entry becomes OFF, so null comes back only without a preferences object.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same as loadRepeatMode, with SEQUENTIAL as the default for a missing entry.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * A preferences file shared by name that holds the modes, separate from the activity-private
     * preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solrivio.quran.uzbekmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL restores the shuffle icon with the inactive tint; SHUFFLE only switches the tint
     * to active and keeps whatever icon is set.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any other mode show the plain repeat icon in the inactive tint, ONE_TRACK the
     * repeat-one icon in the active tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
            case OFF:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reads preferences on each call, so a mode set through setRepeatMode is what later menus,
     * indicators and new playlists get.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        // If no saved mode, fall back to the playlist or the service
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preferences, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Asks the manager to load the saved playlist file, passing expirationPeriod as its maximum
     * age in milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter starts expandPlaylist.
     */
    private void loadPlaylist(long expirationPeriod) {
        Intent loadPlaylistIntent = new Intent(
                "com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.action.LOAD",
                null,
                this,
                Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591392199_9ecc2b31b6_playlist.json");
        loadPlaylistIntent.putExtra(
                "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationPeriod);
        startService(loadPlaylistIntent);
    }

    // Expand the playlist from the resources in the playlist manager service

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.class);
        // The expander here gets only the id, type, modes and source, no resources; the manager is
        // given the resource array ids and does the expansion, then saves to the playlist file
        // because of SAVE_AFTER_EXPANDING, and the list returns as PLAYLIST_EXPANDED.
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audioplayer_1591392199_9ecc2b31b6/playlist_30";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.source = getClass().getName();
        Playlist tempPlaylist = expander.build();
        // The stub list must be the manager's current playlist before the EXPAND intent is
        // started.
        Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1591392199_9ecc2b31b6_track_files);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1591392199_9ecc2b31b6_track_titles);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1591392199_9ecc2b31b6_track_descriptions);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1591392199_9ecc2b31b6_track_types);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591392199_9ecc2b31b6_playlist.json");
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner, or marks it pending until the menu exists; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it.
        updateRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved row. With a service bound, an auto-play track plays only if the service is stopped or
     * paused on another list; because && binds tighter than ||, a service paused on this list is
     * left alone. The track index is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1591392199_9ecc2b31b6));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // With neither an auto-play track nor a pending auto-play request there is
                    // nothing more to do.
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records
     * progressPending so onCreateOptionsMenu calls this again.
     */
    private void updateRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // Start the progress once the menu item exists
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag, so a spinner
     * requested before the menu existed is dropped too.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up on every call. When the service plays this playlist, the bar is
     * enabled, its maximum set to the duration, position and total shown with -1 read as 0:00, the
     * title refreshed if unset or reading no_track, and a one-second update scheduled while
     * playing. Otherwise everything resets to 0:00 and no_track and rows are redrawn.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int currentPosition = audioService.getProgress();
                    String currentTimeText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int duration = audioService.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);
                    if (audioService.isPlaying()) {
                        // Update the seek bar progress only while playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call; only drags by the user
                // seek, and only while the service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar arg0, int progress,
                            boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // audioService is non-null here because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and the
     * no_track checks still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Refreshes the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * while the service plays; it stops once playback stops or the service or seek bar is gone. A
     * -1 position shows 0:00, and the seek bar clamps the negative value to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getProgress();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep updating once a second while playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stops the blinker and leaves the time visible; does nothing until the time view has been
     * looked up.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True if the named file exists in the audio cache
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Checks each playlist item's cache record against the file on disk and the service's
     * playback, writes corrected states back to the cache service, and reports whether anything
     * changed; onPostExecute then redraws the rows. The loop stops early once the task is
     * cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audioplayer_1591392199_9ecc2b31b6 activity;

        @Override
        protected final Object doInBackground(Object[] param) {
            Playlist rxPlaylist = activity.playlist;
            boolean rxAny = false;
            if (rxPlaylist != null && activity.cacheService != null) {
                boolean isCacheEnabled = CachePolicy.keepDownloaded();
                boolean autoDownload = CachePolicy.downloadQueued();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, rxItem is AudioItem.empty() and isPlaying
                    // is false, so no row is treated as the current one.
                    AudioItem rxItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int limit = activity.playlist.size();
                    for (int i = 0; i < limit && !isCancelled(); ++i) {
                        AudioItem rxData = activity.playlist.getItem(i);
                        if (rxData != null) {
                            String rxUri = rxData.url;
                            boolean isCurrent = rxData.isSame(rxItem);
                            if (activity.cacheService.hasItem(rxUri)) {
                                CacheItem item = activity.cacheService.getItem(rxUri);
                                if (item.finished) {
                                    // Reset a partial download whose cached file is gone
                                    if (!(isCacheEnabled && activity.isCachedFileAvailable(item.path))) {
                                        activity.cacheService.setItemFinished(rxUri, false);
                                        rxAny = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Keep the item only if its cached file still exists
                                    if (isCacheEnabled && activity.isCachedFileAvailable(item.path)) {
                                        activity.cacheService.setItemFinished(rxUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(rxUri, CacheItem.CacheState.NONE);
                                    }
                                    rxAny = true;
                                }
                                // The status comes from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState status = item.state;
                                // With auto-download on, a queued item that is cacheable and not
                                // live is passed to download.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Queued for downloading
                                    if (rxData.isCacheable() && !rxData.source.isLive()) {
                                        activity.cacheService.download(rxData.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrent)) {
                                    // This item is no longer being played
                                    activity.cacheService.setItemStatus(rxUri, CacheItem.CacheState.STOPPED);
                                    rxAny = true;
                                }
                            }
                            // The current row of the playing list is marked STREAMING or PLAYING
                            // while the service plays, or PAUSED while it is paused.
                            if (isPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(rxUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(rxUri, CacheItem.CacheState.PLAYING);
                                    }
                                    rxAny = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(rxUri, CacheItem.CacheState.PAUSED);
                                    rxAny = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the finished and downloaded checks run.
                    int limit = activity.playlist.size();
                    for (int i = 0; i < limit && !isCancelled(); ++i) {
                        AudioItem rxData = activity.playlist.getItem(i);
                        if (rxData != null) {
                            String rxUri = rxData.url;
                            if (activity.cacheService.hasItem(rxUri)) {
                                CacheItem item = activity.cacheService.getItem(rxUri);
                                if (item.finished) {
                                    if (!(isCacheEnabled && activity.isCachedFileAvailable(item.path))) {
                                        activity.cacheService.setItemFinished(rxUri, false);
                                        rxAny = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && activity.isCachedFileAvailable(item.path)) {
                                        activity.cacheService.setItemFinished(rxUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(rxUri, CacheItem.CacheState.NONE);
                                    }
                                    rxAny = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(rxAny);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean rxAny = ((Boolean)result).booleanValue();
            if (!isCancelled() && rxAny) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Reuse a single toast so messages don't stack
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Clears the pending fetch at once and posts the dialog swap: progress dialog 3 is removed,
     * the fields filled from the item and stream info, the scroll reset to the top and dialog 2
     * shown.
     */
    private void showTrackInfo(final AudioItem rxItem, final ShoutcastInfo info) {
        pendingTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(rxItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(rxItem.url);
                }
            });
        }
    }

    /**
     * With real stream info, the title gains the stream description after a blank line, and the
     * Shoutcast field lists status, listeners, peak, maximum and bitrate one per line; title "T"
     * and description "D" give "T", two separators, "D". Without info the title is the item's and
     * the field empty. Artist, album and year are always reset to "".
     */
    private void fillTrackInfo(AudioItem rxItem, ShoutcastInfo info) {
        // Format the Shoutcast data
        String shoutcastData;
        if (info != null && info != ShoutcastInfo.none()) {
            String crlf = System.getProperty("line.separator");
            String showClean = info.getDescription();
            if (showClean.length() > 0) {
                trackInfoTitle = rxItem.title + crlf + crlf + info.getDescription();
            }
            else {
                trackInfoTitle = rxItem.title;
            }
            // A non-zero onlineStatus reads as online, zero as offline.
            String channelData = getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf;
            channelData += getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + crlf;
            channelData += getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf;
            channelData += getString(R.string.metadata_max_listeners, info.maxListeners) + crlf;
            channelData += getString(R.string.metadata_bitrate, info.bitrate);
            shoutcastData = channelData;
        }
        else {
            trackInfoTitle = rxItem.title;
            shoutcastData = "";
        }
        trackInfoShoutcast = shoutcastData;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = rxItem.description;
    }

    // True if the URL has not previously failed to give stream info
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
}
