package com.solrivio.quran.uzbekmp3;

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
 * Acts as its own click listener for the transport buttons wired in onCreate, and as the row click
 * and context-menu listener that refreshList hands to PlaylistAdapter. Row actions come back as
 * menu items whose item id is the row position and whose group id is one of the CONTEXT_GROUP
 * constants.
 */
public class Audioplayer_1591392110_1a0a44c003 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    static private boolean enabled = true;

    /**
     * Shared by every instance. isParentReachable asks it whether the parent activity can be
     * reached, using the key passed there.
     */
    static private AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Starts at -1 and is replaced from AppInfo.appTheme in onCreate only while it still holds -1.
     * It is later passed to AppInfo.appTitle to build the fallback share text when no track name
     * is available.
     */
    int titleResId = -1;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view was not found. It is
     * saved and restored across recreation and compared with the no_track string to decide whether
     * a new title may overwrite the current one.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The two fields below hold the row action and the row index while a permission prompt or the
     * settings screen is pending; -1 in both means nothing is pending. Dialog callbacks,
     * onRequestPermissionsResult and onActivityResult read them back because those run after the
     * requesting method has returned.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerPreference = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same Toast.
     */
    private Toast toast = null;
    /**
     * Both colours are recomputed by applyToolbarColors. The active colour tints the play, pause,
     * previous and next buttons and the time and title text. The inactive colour tints the shuffle
     * and repeat indicators while their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set by onServiceConnected. bindRequested stops onStart from issuing a second
     * bindService while the first is still pending. onStop clears both after unbinding, so the
     * next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * These flags gate which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting. Only sharing is enabled by default.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Created in onCreate without a null check; many methods call recyclerView.getAdapter()
     * directly, so the layout must contain the recycler view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when playerConnection connects and cleared in onDestroy. Almost every playback action
     * checks it for null and does nothing without it.
     */
    private AudioService audioService;
    /**
     * While this is null, the cache actions fall back to sending intents to AudioCacheService
     * instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    private CacheConnection metadataLoader;
    /**
     * Cancelled and dropped in onStop so that no reconciliation pass keeps running after the
     * screen stops.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Decides whether the toolbar share action is kept and pinned, or removed from the menu.
     */
    private boolean shareOptionEnabled = true;
    /**
     * refreshNeeded keeps the refresh action in the menu for expandable playlists.
     * refreshInProgress records that the refresh animation was asked for before the menu item
     * existed. refreshItem is the item whose action view the animation expands and collapses.
     */
    private boolean refreshNeeded;
    private boolean refreshInProgress;
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * True when the resource track list needs expansion through the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Toggled by each run of the status blinker; it holds the visibility to apply on the next run.
     */
    private boolean statusBlinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is being constructed, so it
     * posts to that thread's looper. The track-info callbacks use it to get back to that thread
     * before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either when the service connects or in refreshList, and then reset to -1 so the track does
     * not start again.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, track 0 is played once both the playlist and the service are ready. onCreate sets
     * it to false, and each consumer clears it after use.
     */
    private boolean pendingAutoPlay;
    private View trackInfoView;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared at the next onPause.
     */
    private boolean configChanging;

    /**
     * The track-info fields below are saved in onSaveInstanceState and restored in onCreate, so an
     * open info dialog reopens with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled. While true,
     * onCreate passes a maximum age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup behind the progress dialog is under way. It is saved as a parcelable
     * so that onCreate can tell a lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URL of the last stream whose info lookup ended in an error. isNewHtml compares
     * against it, so the next request for that stream skips the network lookup and shows the basic
     * dialog at once.
     */
    volatile String lastBadHtml;

    /**
     * Connects the screen to the playback service. When the service already holds a non-empty
     * matching playlist, the screen adopts that instance so both sides share one current index and
     * playback state; when the service holds none, it is given this screen's playlist without
     * starting playback. Any pending auto-play then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, and what it returns is stored as is.
            // Later steps therefore check audioService for null rather than assume the reference
            // is still set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the controls first, so the seek bar and buttons reflect the service before
            // the playlist is reconciled below.
            updatePlayerUi();
            // A paused track of this playlist is signalled by blinking the current-time label, the
            // same as when a Paused broadcast arrives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null)
                    statusBlinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlayList = audioService.getPlaylist();

                // If the service is busy with a different non-empty playlist, nothing is replaced,
                // so playback started elsewhere keeps running.
                if (servicePlayList != null && servicePlayList.size() != 0) {
                    if (playlist.matches(servicePlayList)) {
                        // Takes over the service's own instance, so the current index and shuffle
                        // order the service advances are what this screen and its adapter show.
                        playlist = servicePlayList;
                        // Resets the start position and turns off auto-play, so taking over the
                        // playlist does not begin playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlayList);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An index from the launch intent takes precedence over pendingAutoPlay. Both
                // flags are cleared here so playback starts only once even if refreshList runs
                // later.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Both getters read the persisted preference first, so the indicators show the saved
            // choice rather than the adopted playlist's fields.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at the audio_cache.dat file and then passes this
     * player's own cache file name to mergeAndDeleteFile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audioplayer_1591392110_1a0a44c003_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The metadata loader belongs to the cache connection, so it is dropped when that
            // connection goes away.
            metadataLoader = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible. Because the flag is
     * flipped after it is applied and starts false, the first run hides the label. It is started
     * on a Paused state, and resetStatusBlink stops it and makes the label visible again.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (statusBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and current-time label moving by reposting itself every 1000 ms while the
     * service reports playing. The loop ends once playback stops or once onStop clears seekBar,
     * because both the repost and the update need seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekProgress = audioService.getProgress();
                    // A progress of -1 means the service has no position to report, so the label
                    // falls back to 0:00.
                    if (seekProgress != -1) {
                        seekBar.setProgress(seekProgress);
                        String timeString = TimeFormatter.format(seekProgress);
                        setCurrentTime(timeString);
                    }
                    else {
                        seekBar.setProgress(seekProgress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    static private String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item: its title, then a bracket holding whichever of album,
     * artist and year are non-empty, separated by ", ", then the URL for named items, all wrapped
     * in the listening_to string. For example, title "Intro", empty album, artist "A" and empty
     * year give "Intro (A)". An item without a title uses its URL alone, and a null item or URL
     * leaves the inner name empty.
     */
    private String getListeningText(AudioItem selectedItem) {
        String name = "";

        if (selectedItem != null) {
            String title = selectedItem.title;

            if (title != null && title.length() > 0) {
                name = title;
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                // Despite the variable name, this holds the item's year field; it is the last part
                // inside the bracket.
                String genre = selectedItem.year;
                boolean hasAlbum = album != null ? album.length() > 0 : false;
                boolean hasArtist = artist != null ? artist.length() > 0 : false;
                boolean hasGenre = genre != null ? genre.length() > 0 : false;

                // The bracket is added only when at least one part is present, and each comma goes
                // only between parts that are present, so no empty or stray separators appear.
                if (hasAlbum || hasArtist || hasGenre) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist)
                            name += ", " + artist;
                        if (hasGenre)
                            name += ", " + genre;
                    }
                    else if (hasArtist) {
                        name += artist;
                        if (hasGenre)
                            name += ", " + genre;
                    }
                    else if (hasGenre) {
                        name += genre;
                    }

                    name += ")";
                }

                // Named items also carry their URL, separated by one space, so the shared text
                // points at the source. This happens only in the titled branch.
                if (selectedItem.isNamed()) {
                    if (name.length() > 0)
                        name += " ";
                    name += selectedItem.url;
                }
            }
            else {
                String path = selectedItem.url;

                if (path != null && path.length() > 0)
                    name = selectedItem.url;
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Pins the share action with its icon when sharing is enabled, otherwise removes it. The
     * refresh action is kept only for expandable playlists, and a refresh animation requested
     * earlier starts now that its menu item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // Saved so that startRefreshAnimation and stopRefreshAnimation can reach the action
            // view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        }
        else {
            // With the item cleared, later animation requests are only recorded in
            // refreshInProgress.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater on to the base class, together with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar actions. Shuffle selections return handled as false, so the base class also
     * receives them. Repeat selections count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.share: {
            String name = "";

            // Prefers what the service is actually playing, even if it is another playlist. A
            // title equal to the no_track placeholder is not shared.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingTitle = audioService.getCurrentTitle();
                if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
                    name = getString(R.string.listening_to, nowPlayingTitle);

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isNamed()) {
                    if (name.length() > 0)
                        name = name + " ";
                    name = name + audioItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                name = getListeningText(audioItem);
            }

            // If nothing produced a name, shares the app title wrapped in listening_to.
            if (name.length() == 0)
                name = getString(R.string.listening_to, AppInfo.appTitle(this, titleResId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, name);
            startActivity(intent);

            handled = true;
            break;
        }

        // This action always shows the no_current_track message and changes nothing else.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                // Stop goes to the service as an intent through startService rather than as a
                // direct call, so the service handles it on the same path as its other commands.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
            // Saves the scroll position before re-expanding, so refreshList can restore it when
            // the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Routes the transport and indicator buttons. Play, pause and stop need a bound service and
     * otherwise do nothing. Previous and next control the service only when it is playing this
     * playlist; otherwise they just move this playlist's selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands this playlist to the service before the play intent, so the track
                    // index in the intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Uses 0 when there is no playlist. getCurrentIndex itself may return -1 when
                    // no track is selected, and that value is sent as it is.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", position);
                    // Player type 0 is the same value onStart and the download auto-play intent
                    // send.
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two states: SEQUENTIAL turns on SHUFFLE, and any other mode
                // turns it back to SEQUENTIAL, each with a confirming toast.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // for each step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid row. Each entry uses the row position as its item id and a
     * CONTEXT_GROUP constant as its group id, which onContextItemSelected reads back. The ringtone
     * entry also requires telephony, because a ringtone cannot ring on a device without a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.hasIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    // A missing item still gets a generic header; the remaining entries are added
                    // anyway.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(CONTEXT_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise Playlist.matches decides
     * whether the service's current playlist is this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            playing = playlist.matches(audioService.getPlaylist());
        }

        return playing;
    }

    /**
     * Dispatches a row action. The item id is the row index and the group id is the action, as set
     * by onCreateItemContextMenu. Items with id -1 and unknown groups go to the base class, and
     * every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();

        switch (group) {
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        // Stored so that onPrepareDialog knows which item to fetch. showDialog
                        // creates the progress dialog once and calls onPrepareDialog on every
                        // show, which is where the fetch starts.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case CONTEXT_GROUP_RINGTONE:
            case CONTEXT_GROUP_NOTIFICATION_SOUND:
            case CONTEXT_GROUP_ALARM_SOUND: {
                // Each sound type checks its own enable flag again before any permission step.
                boolean menuEnabled;

                if (group == CONTEXT_GROUP_RINGTONE)
                    menuEnabled = ringtoneMenuEnabled;
                else if (group == CONTEXT_GROUP_NOTIFICATION_SOUND)
                    menuEnabled = notificationMenuEnabled;
                else
                    menuEnabled = alarmMenuEnabled;

                if (menuEnabled) {
                    // The group id doubles as the permission request code.
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(group, itemIndex);
                    else
                        requestWriteSettingsPermission(group, itemIndex);
                }
                break;
            }

            case CONTEXT_GROUP_SHARE:
                if (shareMenuEnabled) {
                    int stringId = 0;
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);

                        if (selectedItem != null) {
                            String name = getListeningText(selectedItem);
                            if (name.length() == 0)
                                name = getString(R.string.listening_to, AppInfo.appTitle(this, titleResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, name);
                        }
                        else {
                            stringId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        stringId = R.string.error_no_playlist;
                    }

                    if (intent != null)
                        startActivity(intent);
                    else if (stringId != 0)
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                }
                break;

            // Downloads the item and has the cache service play it afterwards. The play intent
            // carries the track index, playlist id, manager prefix, title and a pending intent
            // that reloads this playlist from its JSON file, so the service can rebuild the list
            // when the download completes. Only cacheable items that are not live streams qualify.
            case CONTEXT_GROUP_DOWNLOAD_UI: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Separate RequestCodes.next() values for the two PendingIntents keep them
                        // distinct, because PendingIntents with the same request code and an equal
                        // intent are matched to the same token.
                        int requestCode = RequestCodes.next();
                        Intent autoPlayIntent;
                        PendingIntent autoPlayPendingIntent;
                        String title = audioItem.title;

                        autoPlayIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", itemIndex);
                        autoPlayIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            autoPlayIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", playlist.id);
                        autoPlayIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591392110_1a0a44c003_PlaylistManager.getPrefsKeyPrefix());

                        if (title != null && !title.isEmpty())
                            autoPlayIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", title);

                        Intent loadIntent = Audioplayer_1591392110_1a0a44c003_PlaylistManager.createLoadIntent(this, "Audioplayer_1591392110_1a0a44c003_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service is called directly; otherwise an equivalent
                            // download intent with the auto-play pending intent is sent to start
                            // it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url, false, true, autoPlayPendingIntent);
                            }
                            else {
                                String path = audioItem.url;
                                boolean autoPlay = true;

                                Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", path);
                                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", autoPlay);
                                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Plain download with no auto-play, and the same rule that only cacheable items that
            // are not live streams qualify.
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;

            // Deletes the cached file for the item through the bound service, or through a DELETE
            // intent when the service is not bound.
            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url);

                            startService(intent);
                        }
                    }
                }
                break;

            // Needs the bound cache service; there is no intent fallback for cancelling.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY_UI:
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service is playing this playlist and the row is
            // playable. They pause or stop the service as a whole, with the row index used only
            // for that check.
            case CONTEXT_GROUP_PAUSE_UI:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_GROUP_STOP_UI:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // When this playlist is playing, seeks the service to 0 and also zeroes the stored
            // progress. Otherwise it only zeroes the stored progress, which needs the cache
            // service. The list is redrawn only if something changed.
            case CONTEXT_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean update = false;

                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemUrl(itemIndex), 0);
                        update = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(itemIndex), 0);
                            update = true;
                        }
                    }

                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the screen: inflates the controls, wires buttons, creates the list, restores saved
     * state, reads the launch extras and obtains the playlist. If the manager is already loading,
     * nothing is requested and the playlist arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1591392110_1a0a44c003_activity_title);

        // Inflate the music controls view stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is ViewStub.NO_ID, so the inflated root keeps the id set in its own layout.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Stored in fields so updatePlayPauseButtons can swap their visibility without looking
        // them up again.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Replaced only when nothing set it before, so a value assigned earlier is kept.
        if (titleResId == -1)
            titleResId = AppInfo.appTheme(this);

        boolean gettingTrackInfo = false;

        // A non-null restored item means a track-info lookup was in progress, which later blocks
        // the 24-hour playlist refresh.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text straight back into the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not start
        // the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is not already loading, decides how to obtain the playlist. Expandable
        // lists are loaded through the manager; fixed lists are built from the resource arrays
        // right here.
        if (!Audioplayer_1591392110_1a0a44c003_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392110_1a0a44c003_track_types, R.array.Audioplayer_1591392110_1a0a44c003_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                boolean refreshOk = true;

                // While track info is shown or being fetched, a maximum age of 0 is sent instead
                // of 86400000 ms, which is 24 hours.
                if (showingTrackInfo || gettingTrackInfo)
                    refreshOk = false;

                long maxAgeMillisecs;
                if (refreshOk) {
                    maxAgeMillisecs = 86400000L;
                }
                else {
                    maxAgeMillisecs = 0;
                }

                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Builds the fixed playlist directly from the file, title, description and type
                // arrays. It uses the same id as expandPlaylist and the current shuffle and repeat
                // modes, then refreshList creates the adapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audioplayer_1591392110_1a0a44c003/playlist_13";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audioplayer_1591392110_1a0a44c003_track_files,
                             R.array.Audioplayer_1591392110_1a0a44c003_track_titles, R.array.Audioplayer_1591392110_1a0a44c003_track_descriptions,
                             R.array.Audioplayer_1591392110_1a0a44c003_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.source = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // The manager is already busy, so the playlist will come by broadcast. The expandable
            // flags are only recomputed on a fresh start, because restored state already carries
            // them.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392110_1a0a44c003_track_types, R.array.Audioplayer_1591392110_1a0a44c003_track_files);
            }

            if (Audioplayer_1591392110_1a0a44c003_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the icon colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog and refresh state for the next onCreate. The scroll offset is
     * read from the live dialog only while it is showing, so onPrepareDialog can return to the
     * same spot.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service if no bind is active or pending, registers each of the three
     * local receivers once, and then refreshes the controls. Until the service connects, that
     * refresh shows the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerPreference = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type 0 travel with the bind intent.
            Intent intent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updatePlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and current track even if the process is later
        // killed without onStop.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, cancels the cache
     * task, unbinds the service and unregisters each receiver. It also drops the cached title view
     * and seek bar.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1591392110_1a0a44c003_PlaylistManager.isSaving(this))
                savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Cleared together with serviceBound so that the next onStart binds again.
            bindRequested = false;
        }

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

        // Dropping seekBar also ends the progressUpdater loop, which stops reposting when seekBar
        // is null. Both views are looked up again on the next refresh.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancelled before super.onDestroy, so no late result posts dialog work for this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog ids for showDialog and onCreateDialog; they must differ from any id the base class
     * handles.
     */
    static private final int TRACK_INFO_DIALOG = 2;
    static private final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Context-menu group ids, one per row action; they must stay distinct. Ringtone, notification
     * and alarm use 1, 2 and 3 because those values also serve as permission request codes, which
     * onRequestPermissionsResult maps back to sound types.
     */
    static private final int CONTEXT_GROUP_TRACK_INFO = 6;
    static private final int CONTEXT_GROUP_RINGTONE = 1;
    static private final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    static private final int CONTEXT_GROUP_ALARM_SOUND = 3;
    static private final int CONTEXT_GROUP_SHARE = 4;
    static private final int CONTEXT_GROUP_DOWNLOAD = 12;
    static private final int CONTEXT_GROUP_DOWNLOAD_UI = 11;
    static private final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    static private final int CONTEXT_GROUP_DELETE = 19;
    static private final int CONTEXT_GROUP_PLAY = 15;
    static private final int CONTEXT_GROUP_PLAY_UI = 14;
    static private final int CONTEXT_GROUP_PAUSE_UI = 16;
    static private final int CONTEXT_GROUP_STOP_UI = 17;
    static private final int CONTEXT_GROUP_REWIND = 18;

    /**
     * Selects the track locally and, when the adapter and the service are both available, hands
     * this playlist to the service and sends a play intent for that index. The item is looked up
     * through the adapter, so the adapter must already show this playlist. Without the adapter or
     * the service, only the local index changes.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Resets the start position and turns off auto-play, so the play intent below is the
            // only thing that starts the track.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Clearing the cached view makes updatePlayerUi's title condition true, so the new
            // track's title is written.
            trackTitleView = null;

            // If the binding was lost, binds again with the play intent, and the connection
            // callback redoes the reconciliation.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Only expandable playlists are refreshed here. EXPANDED status expands again, SAVED loads the
     * saved copy with a 24-hour maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audioplayer_1591392110_1a0a44c003_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    /**
     * Builds the two dialogs. The info dialog inflates its view once and keeps it in trackInfoView
     * for onPrepareDialog. Its OK and cancel paths clear showingTrackInfo so a recreated activity
     * does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                ).create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling cancels the running lookup and removes the dialog, so the next
                // showDialog creates it again and onPrepareDialog starts a new lookup. Nothing
                // happens when no task is running.
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;

                                pendingTrackInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields and, for the progress dialog, starts the
     * lookup for pendingTrackInfoItem. Each info section of artist, album, year, stream statistics
     * and description shows its heading, line and text only when its text is non-empty; otherwise
     * all three are hidden.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView;
                    View artistHeading;
                    View artistLine;
                    TextView artistText;
                    View albumHeading;
                    View albumLine;
                    TextView albumText;
                    View yearHeading;
                    View yearLine;
                    TextView yearText;
                    View shoutcastHeading;
                    View shoutcastLine;
                    TextView shoutcastText;
                    View descriptionHeading;
                    View descriptionLine;
                    TextView descriptionText;

                    titleTextView= (TextView)trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title falls back to the track_has_no_title text.
                    if (titleTextView != null)
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                                                                                      getString(R.string.track_has_no_title));

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText= (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText= (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText= (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText= (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText= (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout, when the content
                                // height is known; scrolling earlier could be clamped to the old
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live sources are queried with StreamInfoTask unless their URL is the last
                    // one that failed, in which case the basic dialog is shown with
                    // ShoutcastInfo.none().
                    if (audioItem.source.isLive()) {
                        if (isNewHtml(audioItem.url)) {
                            pendingTrackInfoItem = audioItem;

                            StreamInfoTask.DownloadCallback callback = new StreamInfoTask.DownloadCallback() {
                                // The task reports a failed lookup by onError and then none().
                                public void onInfo(ShoutcastInfo info) { if (info != ShoutcastInfo.none()) onResult(info); }
                                public void onError(String html, int code) { onResult(html); }

                                // Clears the lookup state and finishes on the handler's thread. An
                                // Exception becomes a toast with its message, or a generic message
                                // when it has none. A String containing "<html" becomes the
                                // not-supported toast. A ShoutcastInfo shows the statistics, and
                                // anything else shows the basic dialog.
                                public void onResult(final Object result) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(
                                            new Runnable() {
                                                private String errorMessage;

                                                @Override
                                                public final void run() {
                                                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                                                    if (result != null && result instanceof Exception) {
                                                        Exception e = (Exception)result;
                                                        errorMessage = e.getMessage();
                                                        if (errorMessage == null || errorMessage.length() == 0)
                                                            errorMessage = getString(R.string.an_error_occurred);
                                                    }
                                                    else if (result != null &&
                                                            (result instanceof String)) {
                                                        String html = (String)result;
                                                        if (html.contains("<html"))
                                                            errorMessage = getString(R.string.track_html_not_supported);
                                                    }

                                                    if (errorMessage != null) {
                                                        // Any error, not only HTML, records this stream's
                                                        // URL, so the next info request for it skips the
                                                        // network lookup.
                                                        lastBadHtml = audioItem.url;
                                                        showToast(errorMessage);
                                                    }
                                                    else if (result instanceof ShoutcastInfo) {
                                                        showTrackInfo(audioItem, (ShoutcastInfo)result, null);
                                                    }
                                                    else {
                                                        showTrackInfo(audioItem, ShoutcastInfo.none(), null);
                                                    }
                                                }
                                            }
                                        );
                                    }
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.url});
                        }
                        else {
                            showTrackInfo(audioItem, ShoutcastInfo.none(), null);
                        }
                    }
                    else {
                        pendingTrackInfoItem = audioItem;

                        // Local files and assets report tags rather than stream statistics. An
                        // exception still becomes a toast, and any other result, including a
                        // non-TrackInfo one, opens the dialog.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                                public void onTrackInfo(TrackInfo tags) { onResult(tags); }

                                public void onResult(final Object result) {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(
                                            new Runnable() {
                                                private String errorMessage;

                                                @Override
                                                public final void run() {
                                                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                                                    if (result != null && result instanceof Exception) {
                                                        Exception e = (Exception)result;
                                                        errorMessage = e.getMessage();
                                                        if (errorMessage == null || errorMessage.length() == 0)
                                                            errorMessage = getString(R.string.an_error_occurred);
                                                    }

                                                    if (errorMessage != null)
                                                        showToast(errorMessage);
                                                    else {
                                                        // Local files and assets get no stream stats. A null
                                                        // info makes showTrackInfo leave the stream section
                                                        // empty; their tags fill the artist, album and year.
                                                        showTrackInfo(audioItem, null, result instanceof TrackInfo ? (TrackInfo) result : null);
                                                    }
                                                }
                                            }
                                        );
                                    }
                                }
                            };

                        // Assets are opened relative to playlist.folder when it is non-empty; for
                        // example, folder "audio" and URL "a.mp3" give "audio/a.mp3". If the asset
                        // cannot be opened, the dialog still appears with title and description
                        // only.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;

                            try {
                                String filePath = audioItem.url;
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder))
                                    filePath = assetFolder + "/" + filePath;

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                        new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showTrackInfo(audioItem, null, null);
                                        }
                                        }
                                    );
                                }
                            }
                        }
                        else {
                            // Anything that is neither live nor an asset is treated as a file path
                            // or URL and handed to FileInfoTask.
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{audioItem.url});
                        }
                    }
                }
                else {
                    // No item to look up, so the progress dialog is closed and a generic error is
                    // shown.
                    if (handler != null) {
                        handler.post(
                            new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                showToast(getString(R.string.an_error_occurred));
                            }
                            }
                        );
                    }
                }

                break;
            }
        }
    }

    /**
     * Brings the controls in line with the service. When the service is missing or playing
     * something else, it disables the seek bar and resets times, title and buttons. Otherwise it
     * sets the range and position from the service, restarts the progress loop while playing,
     * attaches the seek listener and updates the buttons.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetStatusBlink();

                // Redraws the rows so no row still shows a playing state after this reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached yet, no status
                    // exists, or the placeholder is showing. This keeps now-playing text set by
                    // broadcasts from being overwritten on every refresh.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    String timeString;

                    int seekProgress = audioService.getProgress();
                    if (seekProgress != -1) {
                        seekBar.setProgress(seekProgress);
                        timeString = TimeFormatter.format(seekProgress);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    int duration = audioService.getDuration();
                    // A duration of -1 means it is unknown, so the total shows 0:00.
                    timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Replaced on every refresh. Only user drags seek, which keeps the updater's own
                // setProgress calls from seeking the player back. The service seeks only while it
                // plays this playlist, but the label follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                            if (fromuser && audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);

                                String timeString = TimeFormatter.format(progress);
                                setCurrentTime(timeString);
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows exactly one of play and pause when both buttons exist. The screen counts as playing
     * only when the service is also on this playlist, so another playlist's playback shows the
     * play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until the current-time view has been found; otherwise stops the blinking and
     * leaves the label visible.
     */
    private void resetStatusBlink() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the label on first use and keeps it. The setters below work the same way and ignore a
     * missing view.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Records the text in statusText before touching the view, so the status is saved even when
     * the title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Resolution order is the stored preference, then the playlist's mode, then the service's,
     * then OFF. loadRepeatMode returns OFF when nothing is stored, so the fallbacks apply only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same resolution order as getRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A named preferences file shared by whatever opens the same name. The list position, by
     * contrast, uses this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.solrivio.quran.uzbekmp3.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        String modeString;
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf needs the stored text to name a RepeatMode constant exactly, as written by
            // setRepeatMode.
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        String modeString;
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * Scrolls to the stored first row, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, for example in an
     * empty list. It also stores the playlist's playback state name and current index. commit
     * writes synchronously, so the values are on disk before the activity goes further.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour and SHUFFLE keeps the current icon
     * in the active colour. Any other mode resets to the inactive icon and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist, reshuffling it when shuffle turns on, and to the
     * service's playlist. The mode is persisted and confirmed with a toast only when one is given;
     * the menu paths pass null and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlayList = null;
        if (audioService != null)
            servicePlayList = audioService.getPlaylist();

        if (servicePlayList != null) {
            servicePlayList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or
                // isSameTracks reports a different track set.
                if (playlist == null || !servicePlayList.isSameTracks(playlist))
                    servicePlayList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Applies the mode to the service first, then to this playlist, updates the icon and persists
     * the mode, so the next getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. Only OFF
     * uses the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, remember to start once the menu is created.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            // Cleared once started, so a later onCreateOptionsMenu does not start the animation
            // again.
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        // Cleared even when there is no item, which cancels a start that was waiting for the menu.
        refreshInProgress = false;
    }

    /**
     * Follows playback broadcasts. Each one is ignored unless the service is playing this
     * playlist, so another player's events do not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
                intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant exactly.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows the pause button and a zero position, so the UI
                    // responds before playback actually begins.
                    case Preparing:
                    {
                        if (audioService != null) {
                            String title = audioService.getCurrentTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // A full refresh reads the new duration and restarts the progress loop.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null)
                            statusBlinker.start();
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetStatusBlink();

                        // Blanks the title after a stop, unless the placeholder is already
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Rows are redrawn after every state change so their playing and paused markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Applied only while the seek bar is cached, that is, between a refresh and
                // onStop.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    String timeString = TimeFormatter.format(seekPos);
                    setCurrentTime(timeString);
                }
            }
            else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. When the service is stopped and a real title
                // is showing, the title is cleared instead. For example, a late "Track 2"
                // broadcast after Stopped produces an empty title.
                if (name == null || name.length() == 0) {
                    name = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        name = "";
                    }
                }

                setTrackTitle(name);
            }
            else if ("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action)) {
                // Errors appear in the title area; a missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Registered for both the ringtone-set and error broadcasts; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces this screen's list
     * and keeps the persisted modes. NOT_LOADED triggers an expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The new list is pushed to the service only when the service is bound and either
                // holds no playlist or holds one matching the old list. For example, if another
                // player's list is playing, updateExisting stays false and that playback is left
                // alone.
                boolean updateExisting = true;

                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    updateExisting = false;

                // Read before the replacement, because without a stored preference the getters
                // would fall back to the new list's own fields.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps the current playlist in static state; this screen adopts that
                // same instance.
                Playlist currentPlaylist = Audioplayer_1591392110_1a0a44c003_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Aligns the new list's current index and playback state with the service
                    // where they match.
                    setPlaylistFromManager(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded path saves the list again; expansion was already requested
                    // with SAVE_AFTER_EXPANDING set.
                    savePlaylist();

                    if (updateExisting) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null)
                            statusBlinker.start();
                    }
                }
            }
            else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateExisting = true;

                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    updateExisting = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audioplayer_1591392110_1a0a44c003_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromManager(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateExisting) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Every mode other than SEQUENTIAL counts as shuffle on.
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the off entry, so an unmatched mode still checks that entry.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Clears the lookup state and, on the handler's thread, closes the progress dialog and fills
     * the info fields before showing the dialog. The statistics section is used only for a real
     * ShoutcastInfo. Artist, album and year come from tags or are left empty, and the scroll
     * offset starts at 0.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info, final TrackInfo tags) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);

                        String separator = System.getProperty("line.separator");

                        if (info != null && info != ShoutcastInfo.none()) {
                            trackInfoShoutcast = "";

                            // A non-empty stream description follows the title after a blank line.
                            // For example, "Radio" with description "Live" becomes "Radio", two
                            // line separators, then "Live".
                            trackInfoTitle = audioItem.title;
                            if (info.getDescription().length() > 0)
                                trackInfoTitle += separator + separator + info.getDescription();

                            // A non-zero onlineStatus selects the online text. Listener counts and
                            // bitrate then follow, one per line.
                            String status = getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            trackInfoShoutcast += status + separator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners)) + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));

                        }
                        else {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                        trackInfoArtist = tags != null ? tags.artist : "";
                        trackInfoAlbum = tags != null ? tags.album : "";
                        trackInfoYear = tags != null ? tags.year : "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);

                        isNewHtml(audioItem.url);
                    }
                }
            );
        }
    }

    /**
     * Request codes 1 to 3 come from the ringtone, notification and alarm groups and map to sound
     * types 1, 2 and 4. The pending request is cleared after every result, granted or not,
     * including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // An empty result array, which arrives when the request is interrupted, is treated
                // as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            setRingtone(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                            break;
                        case 2:
                            setRingtone(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                            break;
                        case 3:
                            setRingtone(pendingItemIndex, RINGTONE_TYPE_ALARM_SOUND);
                            break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sound type values are 1, 2 and 4 rather than 1 to 3, so they must not be confused with the
     * request codes above; getSoundTypeName rejects anything else.
     */
    static private final int RINGTONE_TYPE_RINGTONE = 1;
    static private final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    static private final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Stores the request for the asynchronous callbacks. Without storage permission, it shows the
     * rationale dialog when the platform asks for one, or requests permission directly. With
     * permission already granted, it sets the sound at once and clears the pending state.
     */
    private void requestStoragePermissionAndSet(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
           if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Re-request permission
                                    ActivityCompat.requestPermissions(Audioplayer_1591392110_1a0a44c003.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(Audioplayer_1591392110_1a0a44c003.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case 3:
                    setRingtone(itemIndex, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons, and callers switch on which button was pressed.
     * Cancelling outside the buttons goes to the separate cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * From API 23 the user must grant write-settings access explicitly; earlier versions always
     * return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Kept apart from the 1 to 3 permission codes so onActivityResult can tell this request apart.
     */
    static final private int WRITE_SETTINGS_CODE = 50;

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this app's own
     * package. The answer arrives in onActivityResult, which continues to the storage step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Go to the Settings.
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.solrivio.quran.uzbekmp3"));
                            startActivityForResult(intent, WRITE_SETTINGS_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Returning from the settings screen resumes the pending sound request with the storage step
     * if access was granted, or forgets it if not. The result code is not used; canWriteSettings
     * decides.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                    pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    static private boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Devices without a TelephonyManager are assumed to have telephony. PHONE_TYPE_NONE means no
     * phone radio, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        boolean hasTelephony;

        if (telephony != null)
            hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            hasTelephony = true;

        return hasTelephony;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and telephony is present for a ringtone. It then hands the item,
     * folder and type to SetRingtoneService, and every failed check shows its own toast.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        boolean externalStorageMounted = isExternalStorageMounted();
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.hasIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        int stringId = R.string.unable_to_set_ringtone_on_wifi;

                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound type to its display name for the error toasts. Values other than the three
     * types throw IllegalArgumentException.
     */
    private String getSoundTypeName(int id) {
        int resId;

        switch (id) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM_SOUND:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + id);
        }

        return getString(resId);
    }

    /**
     * Asks the manager to load the saved JSON copy with the given maximum age in milliseconds. The
     * reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.action.LOAD", null, this, Audioplayer_1591392110_1a0a44c003_PlaylistManager.class);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392110_1a0a44c003_playlist.json");
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The manager's current playlist is first seeded with an empty playlist carrying the id, type,
     * modes and source, so the expansion has them. The application context keeps the service
     * intent independent of this activity instance.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1591392110_1a0a44c003_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1591392110_1a0a44c003/playlist_13";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.source = getClass().getName();
        Audioplayer_1591392110_1a0a44c003_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591392110_1a0a44c003_track_files);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591392110_1a0a44c003_track_titles);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591392110_1a0a44c003_track_descriptions);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591392110_1a0a44c003_track_types);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392110_1a0a44c003_playlist.json");
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager saves its static current playlist, so this screen's list is set there before the
     * save request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.action.SAVE", null, this, Audioplayer_1591392110_1a0a44c003_PlaylistManager.class);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392110_1a0a44c003_playlist.json");

        Audioplayer_1591392110_1a0a44c003_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. Once both the playlist and the service exist, it consumes a pending
     * auto-play. The track starts only when the service is stopped, or paused on a different
     * playlist, so ongoing playback is never interrupted.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591392110_1a0a44c003));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ||
                    (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrackIndex);

                // The launch index is consumed whether or not it played, so it is never replayed
                // later.
                autoPlayTrackIndex = -1;
            }
            else {
                // Without a pending request there is nothing to play; pendingAutoPlay is already
                // false on this path.
                if (!pendingAutoPlay)
                    return;

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ||
                    (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * -1 derives the active colour from the toolbar theme; any other value uses that colour
     * directly. The inactive colour is a tinted form of the active one when the theme resolves,
     * otherwise the same colour. The shuffle and repeat icons start in the inactive colour until
     * their indicators are updated.
     */
    private void applyToolbarColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarId != 0)
                activeColor = ThemeUtils.colorOf(ThemeUtils.themedContext(this, toolbarId));
        }
        else {
            activeColor = iconColor;
        }

        inactiveColor = activeColor;
        int toolbarId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarId != 0)
            inactiveColor = ThemeUtils.tinted(ThemeUtils.themedContext(this, toolbarId), activeColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
           imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
           imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
           imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
           imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int iconColor) {
        // -1 means no primary colour was found, so the controls keep their background and only the
        // icon colours are updated.
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(iconColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int id = R.string.Audioplayer_1591392110_1a0a44c003_activity_title;

        return getString(id);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        String[] array = this.getResources().getStringArray(R.array.activity_000_classes);

        return array;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = navigationHelper.check(this, "material");

        return reachable;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback, then redraws
     * the list if any record changed. The activity field must be assigned before execute, because
     * doInBackground reads the playlist and services through it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audioplayer_1591392110_1a0a44c003 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemChanged = false;

            if (activity.playlist == null ||
                activity.audioCacheService == null) {
                return itemChanged;
            }

            // When keepDownloaded is false, fileExists is always false, so finished items become
            // unfinished and downloaded ones are reset to NONE.
            boolean extendedFunctionality = CachePolicy.keepDownloaded();
            boolean downloadQueue = CachePolicy.downloadQueued();

            if (activity.audioService != null) {
                boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // AudioItem.empty() stands in when another playlist is playing, so no row counts
                // as the current track.
                AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int trackCount = activity.playlist.size();

                for (int ndx = 0 ; ndx < trackCount; ++ndx) {
                    if (isCancelled())
                        break;

                    AudioItem audioItem = activity.playlist.getItem(ndx);
                    if (audioItem == null)
                        continue;

                    String path = audioItem.url;

                    boolean matchingTrack = audioItem.isSame(currentItem);

                    if (activity.audioCacheService.hasItem(path)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(path);

                        // A finished record whose file is gone is marked unfinished.
                        if (cacheItem.finished) {
                            boolean fileExists = extendedFunctionality && activity.isCachedFileAvailable(cacheItem.path);

                            if (!fileExists) {
                                activity.audioCacheService.setItemFinished(path, false);
                                itemChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = extendedFunctionality && activity.isCachedFileAvailable(cacheItem.path);

                            if (fileExists)
                                activity.audioCacheService.setItemFinished(path, true);
                            else
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                            itemChanged = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;
                        // Queued downloads are restarted only under that policy and only for
                        // cacheable items that are not live streams.
                        if (downloadQueue && status == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isCacheable() &&
                                !audioItem.source.isLive()) {
                                activity.audioCacheService.download(audioItem.url);
                            }
                        }
                        else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            if (!playingThisPlaylist || !matchingTrack) {
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                itemChanged = true;
                            }
                        }
                    }

                    // The current track's record follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused. Any other state leaves the record as it is.
                    if (playingThisPlaylist &&
                        matchingTrack) {
                        CacheItem.CacheState status;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                status = CacheItem.CacheState.STREAMING;
                            else
                                status = CacheItem.CacheState.PLAYING;
                        }
                        else if (activity.audioService.isPaused()) {
                            status = CacheItem.CacheState.PAUSED;
                        }
                        else {
                            continue;
                        }

                        activity.audioCacheService.setItemStatus(path, status);
                        itemChanged = true;
                    }
                }
            }
            else {
                int trackCount = activity.playlist.size();

                for (int ndx = 0 ; ndx < trackCount; ++ndx) {
                    if (isCancelled())
                        break;

                    AudioItem audioItem = activity.playlist.getItem(ndx);
                    if (audioItem == null)
                        continue;

                    String path = audioItem.url;

                    if (activity.audioCacheService.hasItem(path)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(path);

                        // Unfinished records other than DOWNLOADED are left as they are.
                        if (!cacheItem.finished) {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                continue;

                            boolean fileExists = extendedFunctionality && activity.isCachedFileAvailable(cacheItem.path);

                            if (fileExists)
                                activity.audioCacheService.setItemFinished(path, true);
                            else
                                activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                        }
                        else {
                            boolean fileExists = extendedFunctionality && activity.isCachedFileAvailable(cacheItem.path);
                            if (fileExists)
                                continue;

                            activity.audioCacheService.setItemFinished(path, false);
                        }
                        itemChanged = true;
                    }
                }
            }

            return (Boolean)itemChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean)result;

            // Skips the redraw after cancellation, which onStop triggers, so a stopped screen is
            // not touched.
            if (!isCancelled()) {
                if (itemChanged) {
                    RecyclerView.Adapter adapter;

                    if (activity.recyclerView != null) {
                        adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * False for a null path. Otherwise true unless the path equals the last stream that failed;
     * for example, with lastBadHtml set to "u", isNewHtml("u") is false and isNewHtml("v") is
     * true.
     */
    private boolean isNewHtml(String path) {
        boolean isNew = path != null ? !path.equals(lastBadHtml) : false;

        return isNew;
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's position. When
     * the service holds a different list that matches the fresh one, the current index carries
     * over if it still points at the playing item; otherwise it is found by item, then by URL. The
     * playback state is copied from the service. If the service's list does not match, the method
     * returns without handing anything over.
     */
    private void setPlaylistFromManager(Playlist freshPlaylist) {
        if (audioService == null)
            return;
        if (freshPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.reset();

            if (!servicePlaylist.isEqual(playlist)) {
                if (!servicePlaylist.matches(freshPlaylist))
                    return;

                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    currentIndex = -1;

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        currentIndex = freshPlaylist.indexOf(audioItem);
                        if (currentIndex == -1)
                            currentIndex = freshPlaylist.indexOfUrl(audioItem.url);
                    }
                }

                // hasIndex rejects -1, so a track that is not found leaves the fresh list's own
                // index unchanged.
                if (freshPlaylist.hasIndex(currentIndex))
                    freshPlaylist.setCurrentIndex(currentIndex);
            }

            freshPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Reached when the service had no playlist, when it already held this list, or after the
        // index was carried over. The start position is reset so the handover does not resume from
        // an old offset.
        audioService.setPlaylist(freshPlaylist);
        audioService.startPosition = 0;
    }
}
