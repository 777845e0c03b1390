/*
 * Runs one audio-player screen. It gets a playlist of tracks, shows it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat commands to a bound AudioService through
 * Intents and direct calls. A separate PlaylistManager service loads and expands playlists and
 * reports back through local broadcasts; PlaylistManagerReceiver turns each result into a new
 * currentPlaylist, which it pushes to the service and the list. AudioServiceReceiver copies
 * playback state, position and now-playing text into the control bar, while updateSeekBar and
 * progressUpdater poll the service once a second during playback. onStart binds the service and
 * registers the receivers, and onStop undoes both; shuffle and repeat modes are kept in shared
 * preferences, which are read before any other source.
 */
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

import com.solrivio.quran.uzbekmp3.Playlist.RepeatMode;
import com.solrivio.quran.uzbekmp3.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1591392002_cdeef328b9 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it, with the "material"
     * key, whether a parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady gets a selection other than opaque white, which serves as
     * the "nothing chosen" value; it also paints the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Local broadcast manager obtained in onCreate; all three receivers register and unregister
     * through it, so they only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The playlist the screen shows. It is replaced by the PlaylistManager's result on load or
     * expand, by the playlist built from resources when no expansion is needed, or by the
     * service's own instance when the two match on connection.
     */
    private Playlist currentPlaylist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, so most uses check it
     * for null first.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects; when it is null, the download and delete actions
     * fall back to starting AudioCacheService with an Intent.
     */
    private AudioCacheService audioCacheService;
    private CacheConnection cacheConnection;
    /**
     * Cancelled and cleared in onStop so that a running cache sync does not keep touching the
     * activity after it stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * True when the track resources must be expanded by the PlaylistManager rather than built in
     * place. It is saved across recreation and decides whether onStop saves the playlist and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean cacheBound;
    /**
     * When true at connection or list-refresh time, track 0 is played once and the flag is
     * cleared; onCreate always starts it as false.
     */
    private boolean pendingTrackStart;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it mirrors
     * playlistExpandable when that is computed.
     */
    private boolean needRefresh;
    /**
     * The last text passed to setTitleText, saved across recreation. Several places compare it
     * with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Records a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu starts the animation once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item while the menu keeps it, otherwise null; start/stopRefreshAnimation
     * expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and read in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved only while the dialog shows, restored by
     * a posted scrollTo, and reset to 0 whenever new info is displayed.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog displays. They are saved and restored in the
     * instance state so that a recreated dialog can show them again without another fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. A non-null value in
     * restored state marks a fetch in progress and forces an immediate playlist reload.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; cancelled when dialog 3 is cancelled and in onDestroy, and cleared by
     * the show callbacks before they post their UI work.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL to skip: when a live item's URL equals this value, no stream-info fetch runs.
     * It is saved under the "LastBad7Html" key and marked volatile because it is read while tasks
     * may run.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be visible; the dialog's OK and cancel handlers clear it
     * so that recreation does not bring the dialog back.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.appTheme, and the share paths use
     * it to build the fallback text.
     */
    int appNameRes = -1;
    /**
     * A permission request waiting for the user: codes 1, 2 and 3 mean ringtone, notification and
     * alarm, and -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private static final String EVENT_PREFIX = "Audio";
    private Toast toast = null;
    /**
     * ARGB icon tint, replaced in applyTheme; it is also the colour of active shuffle and repeat
     * indicators.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators; applyTheme derives it from iconColor
     * through the toolbar theme when one resolves.
     */
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound is set on connection; serviceBinding marks a bind request in flight so that
     * onStart does not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context-menu entries and their handlers. With these initial values, only the
     * share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareItem = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Alternates on each Blinker tick between showing and hiding the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread; the track-info callbacks post through it so
     * that dialog changes run there.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation captured in onCreate, with -1 when no display was found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra. It is read only on a fresh
     * launch, and -1 means none. It is consumed once either onServiceConnected or refreshList
     * starts it.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591392002_cdeef328b9_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key; its result decides whether up
     * navigation to a parent is offered.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the share sentence for one item. Example: title "Song", artist "A", no album, year
     * "2001" gives "Song (A, 2001)", then " " plus the URL if isNamed(). With no title the URL
     * alone is used, and a null item yields an empty argument. The text is always wrapped in the
     * listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                String text = item.title;

                // The parenthesis is added only when at least one of artist, album or year is
                // present. The nested branches keep the separators correct: for example, album and
                // year without artist give "(album, year)" with no leading comma.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";

                    if (haveArtist) {
                        text += artist;

                        if (haveAlbum) {
                            text += ", " + album;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Named items get their URL appended after a space, so the shared text carries a
                // link as well as the title.
                if (item.isNamed()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.url;
                }

                listeningText = text;
            } else if (item.url != null && item.url.length() > 0) {
                listeningText = item.url;
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Records the request, then checks storage write permission. If it is already granted, the
     * matching setAsRingtone call runs at once and the pending fields are cleared. Otherwise the
     * system request is made, with a rationale dialog first when the platform asks for one, and
     * the result arrives in onRequestPermissionsResult keyed by the same request code.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                // Both dialog buttons share this listener, so it must branch on which. Only the
                // positive button continues with the system request; the negative button clears
                // the pending request.
                DialogInterface.OnClickListener clickListener = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                    this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = (dialog) -> {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt is shown at once with the original
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already held, so the request code maps straight to a
            // RingtoneManager type: 1 ringtone, 2 notification, 3 alarm. Any other code does
            // nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The action is finished, so the pending fields are cleared; a later permission result
            // must not act on this request again.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both OK and Cancel deliver to the same click listener, so that listener has to tell them
     * apart by the which argument. Dismissing the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the PlaylistManager to load the saved playlist file, accepting it only if it is at most
     * maxAge milliseconds old. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1591392002_cdeef328b9_PlaylistManager.class);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591392002_cdeef328b9_playlist.json");
        // 86400000 ms is one day, the usual limit. 0 is passed when track-info state was restored,
        // so that request always reloads.
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Reflects AudioService broadcasts in the control bar. Nothing changes unless the service
     * holds a playlist matching currentPlaylist, so playback of another screen's playlist leaves
     * this one idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
                intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing resets progress to 0:00 and shows the pause button before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        startStatusBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title, except when it already shows the no_track text.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        startStatusBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing calls updateSeekBar to re-read duration and position and to start
                    // the once-a-second progress polling.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startStatusBlink();
                        break;
                    // Paused shows the play button and calls stopStatusBlink, which starts the
                    // Blinker so that the time text flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so that the rows match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");

                // Empty or missing now-playing text turns into the no_track string.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // A stopped service keeps no now-playing text unless no track is shown.
                    if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTitleText(nowPlaying);
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTitleText(message);
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns PlaylistManager broadcasts into UI updates. Loaded or expanded playlists become
     * currentPlaylist and go to the service; a failed load triggers expansion; an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing = false;
            Playlist playlist;

            if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before currentPlaylist is replaced: the service counts as
                // ours if it holds no playlist or one matching the previous currentPlaylist, and
                // only then is the new playlist forced onto it below.
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(currentPlaylist))) {
                    playing = true;
                }

                // Modes are resolved before the swap, so saved preferences (or else the old
                // playlist) override whatever modes the loaded playlist carried.
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();

                if ((playlist = Audioplayer_1591392002_cdeef328b9_PlaylistManager.getCurrentPlaylist()) != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // applyPlaylistToService keeps the service's current track selected in the new
                    // object before handing it over.
                    applyPlaylistToService(currentPlaylist);
                    refreshList();
                    updateIndicators();
                    // The loaded playlist is written back through the PlaylistManager.
                    savePlaylistState();

                    // When the service held no playlist or our previous one, it receives the new
                    // instance again, so both keep referring to the same Playlist object.
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, stopStatusBlink starts the
                    // Blinker so that the time label flashes.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                    }
                }
            } else {
                // When no saved playlist could be loaded, the tracks are expanded from the
                // resource arrays instead; the result comes back as PLAYLIST_EXPANDED.
                if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    startPlaylistExpand();
                } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    if (audioService != null && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(currentPlaylist))) {
                        playing = true;
                    }

                    RepeatMode repeatMode = resolveRepeatMode();
                    ShuffleMode shuffleMode = resolveShuffleMode();

                    if ((playlist = Audioplayer_1591392002_cdeef328b9_PlaylistManager.getCurrentPlaylist()) != null) {
                        currentPlaylist = playlist;
                        currentPlaylist.repeatMode = repeatMode;
                        currentPlaylist.shuffleMode = shuffleMode;
                        applyPlaylistToService(currentPlaylist);
                        refreshList();
                        updateIndicators();

                        if (playing) {
                            audioService.setPlaylist(currentPlaylist);
                            audioService.startPosition = 0;
                        }
                    }

                    stopRefreshAnimation();
                } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Only ERROR_EXPANDING has a visible effect (stopping the refresh animation).
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    String statusName = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");

                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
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
    }

    /**
     * Binding callbacks for AudioService: they adopt or seed the service's playlist, then start
     * any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceRef, so the activity calls the
            // service directly from here on.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopStatusBlink();
            }

            // Synchronize the service with the current playlist.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has a non-empty playlist that matches ours, its instance is
                // adopted so that both share one object and the list shows the service's current
                // index. If it holds a different non-empty playlist, it is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.matches(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives ours, with auto-play
                    // off so that nothing starts before the code below decides.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playback.
                if (autoPlayTrack >= 0) {
                    // An explicit autoPlayTrack takes priority over pendingTrackStart; both are
                    // cleared so playback is started only once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingTrackStart = false;
                } else if (pendingTrackStart) {
                    playTrack(0); // Play first track.
                    pendingTrackStart = false;
                }
            }

            // Runs on every connection, whether or not a playlist exists, because resolved modes
            // may now come from the service.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it switches the cache service to the shared "audio_cache.dat" file and then
     * merges in and deletes this screen's own cache file. The order matters because the merge
     * targets the file switched to.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audioplayer_1591392002_cdeef328b9_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheConnection as well lets a later bind start from a fresh connection.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Each tick alternates the current-time label between visible and invisible; it does nothing
     * while the label has not been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Sets up views and listeners, restores saved state, and then either loads, builds or waits
     * for the playlist depending on whether the PlaylistManager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1591392002_cdeef328b9_activity_title);

        // The controls layout is inflated into the stub. NO_ID leaves the inflated root with
        // whatever id its own layout gives it, and the stub is hidden if inflation produced
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button, including shuffle and repeat, sends its clicks to onClick, which
        // dispatches on the view id.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; fixed size lets adapter changes skip re-measuring
        // the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.appTheme(this);
        }

        // Set when restored state shows the info dialog or has an info fetch in progress; it drops
        // the load maxAge to 0 below.
        boolean pendingDialog = false;

        if (savedInstanceState != null) {
            // Instance-state keys here must stay identical to those written in
            // onSaveInstanceState.
            boolean showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            pendingDialog = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored trackInfoItem means the info fetch was interrupted; onPrepareDialog(3)
            // restarts it when the dialog comes back.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                pendingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text goes back on the title at once, before the service reconnects
            // and possibly replaces it.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Only a fresh launch reads the Intent, so recreation after rotation does not auto-play
        // the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingTrackStart = false;

        // With the manager idle, this screen decides for itself; when it is busy, its pending
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audioplayer_1591392002_cdeef328b9_PlaylistManager.isLoadingOrExpanding(this)) {
            // PlaylistManager is not expanding or loading a playlist, so check whether the playlist
            // can be expanded or has to be built from the hard-coded items.
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audioplayer_1591392002_cdeef328b9_track_types, R.array.Audioplayer_1591392002_cdeef328b9_track_files);

            if (playlistExpandable) {
                // Load the saved playlist; the PlaylistManager broadcasts back when done.
                needRefresh = true;
                // With saved track info state the saved playlist is always reloaded.
                long maxAge =
                        (showingTrackInfo || pendingDialog) ? 0L : 86400000L;
                startPlaylistLoad(maxAge);
            } else {
                // This playlist cannot be expanded so just use the hard-coded items in the playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // startPlaylistExpand uses the same id when it builds the playlist handed to the
                // manager.
                expander.id = "Audioplayer_1591392002_cdeef328b9/playlist_2";
                expander = expander.withResources(this,
                        R.array.Audioplayer_1591392002_cdeef328b9_track_files,
                        R.array.Audioplayer_1591392002_cdeef328b9_track_titles,
                        R.array.Audioplayer_1591392002_cdeef328b9_track_descriptions,
                        R.array.Audioplayer_1591392002_cdeef328b9_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = resolveRepeatMode();
                expander.source = Audioplayer_1591392002_cdeef328b9.this.getClass().getName();
                // The built playlist goes to refreshList, which creates the adapter and may start
                // auto-play if the service is already bound.
                currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            // A restored state already carries playlistExpandable, so it is recomputed only on a
            // fresh launch, and needRefresh follows it.
            if (savedInstanceState == null) {
                needRefresh = (playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audioplayer_1591392002_cdeef328b9_track_types, R.array.Audioplayer_1591392002_cdeef328b9_track_files));
            }

            if (Audioplayer_1591392002_cdeef328b9_PlaylistManager.isExpanding(this)) {
                // Just start the animation. The action bar may not have been created yet.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.show(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Opaque white means no chosen colour, so applyTheme takes icon colours from the toolbar
        // theme.
        applyTheme(0xffffffff);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds AudioService, unless a bind exists or is pending, and registers the three local
     * receivers. onStop reverses all of this.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a preference change takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.START", null,
                    this, AudioService.class);
            // The bind Intent carries player type 0, the same value the play Intents send.
            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep repeated onStart calls from registering twice; onStop nulls each
        // receiver after unregistering it.
        if (audioReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }

        // Until the service connects, this puts the controls in their idle state; the connection
        // callback calls it again with live data.
        updateSeekBar();
    }

    /**
     * Only expandable playlists are refreshed on return. Depending on what the manager last did,
     * it re-expands or reloads the saved file with a one-day limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audioplayer_1591392002_cdeef328b9_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist with a maximum age of one day.
                long maxAge = 86400000L;
                startPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * Keys written here must match those read in onCreate. The track-info scroll offset is
     * recorded only while the dialog is visible, otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live ScrollView at save time, so the restored
        // dialog reopens at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels cache
     * sync, unbinds, unregisters receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (!Audioplayer_1591392002_cdeef328b9_PlaylistManager.isSavingOrExpanding(this))) {
            // PlaylistManager is not saving or expanding a playlist currently so just save this one.
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so that the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Nulling titleView makes the next updateSeekBar re-apply the service's current title,
        // because that method rewrites the title whenever titleView is null.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears startProgressWhenReady, so a restart does not
        // show a stale animation.
        stopRefreshAnimation();
    }

    /**
     * The flag stays true until the following onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list's scroll position and current track are saved on each pause, before the activity
     * might be destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any track-info fetch so that it cannot post dialog work after destruction, then
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dispatches control-bar clicks by view id. Transport actions go to the service as Intents
     * built from its own action strings; shuffle and repeat change modes locally and in the
     * service.
     */
    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }

        int id = view.getId();

        // The service first receives currentPlaylist, so the play action refers to this screen's
        // tracks. The index is the playlist's current one, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = resolveShuffleMode();
            String message = null;

            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                message = getString(R.string.audio_shuffle_is_on);
                shuffleMode = ShuffleMode.SHUFFLE;
            } else {
                message = getString(R.string.audio_shuffle_is_off);
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }

            setShuffleMode(shuffleMode, message);
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = resolveRepeatMode();

            switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles context-menu choices. The item id carries the list index and the group id selects
     * the action; group numbers must match those used when the menu was built.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // An item id of -1 carries no list index, so the item goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        boolean logEvent = false;

        switch (groupId) {
            case 1:
                // Ringtone-type actions need write-settings access first; without it the system
                // settings screen is requested, and onActivityResult resumes with the stored code
                // and index.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares the selected item's listening text; if that text is empty, an app-name
                // sentence is shared instead.
                if (shareAllowed) {
                    Intent intent = null;

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemId);

                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            String shareText = listeningText.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.appTitle(this, appNameRes))
                                    : listeningText;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Selecting track info stores the item and shows progress dialog 3; onPrepareDialog
            // then starts the actual fetch.
            case 6:
                // Track info.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);

                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);

                    // Only cacheable, non-live items can be downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Separate request codes keep the load and play PendingIntents distinct,
                        // because PendingIntents that match in request code and Intent are reused.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1591392002_cdeef328b9_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", title);
                        }

                        // The playlist-load request rides inside the play Intent as a
                        // PendingIntent, with the manager's action prefix and playlist id
                        // alongside it.
                        Intent loadIntent = Audioplayer_1591392002_cdeef328b9_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1591392002_cdeef328b9_playlist.json");
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service gets the download with the play PendingIntent
                            // attached. Otherwise the cache service is started with a DOWNLOAD
                            // Intent that carries AUTOPLAY and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }

                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Without a bound cache service, the service is started with a plain
                        // DOWNLOAD action and AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.url);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen index and count as a logged event.
            case 14:
            case 15:
                playTrack(itemId);
                logEvent = true;
                break;
            case 16:
                // Pause the current track.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist())
                        && currentPlaylist.isPlayable(itemId)) {
                    // Pause applies only when the service is on this playlist and the index is
                    // playable. startPosition and auto-play are reset first.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist())
                        && currentPlaylist.isPlayable(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Reset the playback position.
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;

                    // When this playlist is playing, the player seeks to 0 and the stored progress
                    // is cleared. Otherwise only the stored progress is cleared, and only if the
                    // cache service is bound. The list is redrawn only when something changed.
                    if (currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isPlayable(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getItemUrl(itemId), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(currentPlaylist.getItemUrl(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Remove the track from the cache.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemId);

                    if (audioItem != null) {
                        // Without a bound cache service, deletion goes through a started DELETE
                        // Intent; otherwise the service deletes the file directly.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        // Every group handled above reports true, even when its preconditions failed and nothing
        // happened.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettingsPermission uses when it opens the system
        // write-settings screen.
        if (requestCode == 50) {
            // We are probably back from the "write settings" dialog. Check the status.
            if (canWriteSettings()) {
                // Calling requestRingtonePermission again continues with the storage-permission
                // step, using the code and index saved before leaving.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    // If a request is pending, now that the permission has been granted let's try again.
                    requestRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // The permission wasn't granted so just clear the pending stuff.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm, and the index comes from
     * pendingItemIndex. A denied or empty result sets nothing; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        switch (requestCode) {
            case 1: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, perms, results);
                break;
            }
        }

        // The pending request is cleared after every result, including unknown codes and denials.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The ad is shown again into the same content layout once the delayed ad load completes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.show(this, adLayout);
    }

    /**
     * Share is always shown as an action when enabled. The refresh item exists only while
     * needRefresh is true, and a deferred animation request starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass overload receives the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the resolved modes each time the menu opens, so the
     * radio marks reflect changes made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = resolveShuffleMode();
                MenuItem item = submenu.findItem(
                        shuffleMode == ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int id;
                RepeatMode repeatMode = resolveRepeatMode();

                // The default label falls through to OFF, so a mode with no entry still checks the
                // OFF item.
                switch (repeatMode) {
                    default:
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

                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items not marked as handled also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        int id = item.getItemId();

        switch(id) {
            // The scroll position is saved before expansion, so refreshList can restore it when
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items act only while a playlist exists; otherwise they go to the superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";

                // While the service has a track, the share text comes from its now-playing text plus
                // the web URL. Otherwise the selected playlist item is used. An app-name message
                // is the last fallback.
                if (audioService != null &&
                        (audioService.hasTrack())) {
                    String title = audioService.getCurrentTitle();
                    // A title equal to the no_track text is not shared as "listening to".
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // Named items get their URL appended, with a separating space only if text
                    // already exists.
                    if (currentItem != null && currentItem.isNamed()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.url;
                    }
                } else if (currentPlaylist != null &&
                        (currentPlaylist.getCurrentIndex() != -1)) {
                    // Without a service track, the selected item of currentPlaylist is used if it
                    // has a current index.
                    nowPlaying = buildListeningText(currentPlaylist.getCurrentItem());
                }

                // If both sources gave nothing, the share text names the app.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.appTitle(this, appNameRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * A selection other than opaque white recolours the control bar. applyTheme receives
     * defaultValue, so icon colours follow the default swatch, or the toolbar theme when that
     * default is white.
     */
    @Override
    protected void onToolbarSwatchReady(int selected, int defaultValue) {
        if (selected != 0xffffffff) {
            toolbarColor = selected;

            LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);

            if (buttonBar != null) {
                buttonBar.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(defaultValue);
    }

    /**
     * Sets iconColor and indicatorColor, then tints each control. Text and transport icons use
     * iconColor; the shuffle and repeat indicators use indicatorColor, which represents their off
     * state.
     */
    private void applyTheme(int selected) {
        // Opaque white means no explicit colour, so the icon colour comes from the toolbar theme
        // when one resolves; otherwise the previous iconColor stays.
        if (selected == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.colorOf(
                        ThemeUtils.themedContext(this, toolbarTheme));
            }
        } else {
            iconColor = selected;
        }

        // indicatorColor starts equal to iconColor and becomes a themed tint of it when the
        // toolbar theme resolves.
        indicatorColor = iconColor;

        int toolBarTheme = ThemeUtils.resolveThemeRes(this,
                R.attr.toolbar_theme);

        if (toolBarTheme != 0) {
            indicatorColor = ThemeUtils.tinted(
                    ThemeUtils.themedContext(this, toolBarTheme), iconColor);
        }

        ImageView playButton =
                (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton =
                (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle =
                (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime =
                (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        ImageView prevButton =
                (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton =
                (ImageView) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime =
                (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds dialog 3, an indeterminate progress dialog shown during info fetches, and dialog 2,
     * the track-info view. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // creates it afresh and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                        // Both OK and cancel clear showingTrackInfo, so the dialog
                                        // is not restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For id 2 it fills the info view from the trackInfo fields; for id 3 it starts the matching
     * info task or removes the dialog when there is nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title text.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleMessage = null;

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleMessage = trackInfoTitle;
                    } else {
                        titleMessage = getString(R.string.track_has_no_title);
                    }

                    titleText.setText(titleMessage);
                }

                // Set the artist text.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section has a heading, a line and a text. All three are shown
                // together when the value is non-empty and hidden together otherwise, so no empty
                // heading remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Set the album text.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Set the year text.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Set the shoutcast text.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Set the description text.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted to run after the new text has been laid out;
                        // scrolling before layout could not reach the saved offset.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Only a non-null item starts a fetch; a null one leads to the dialog being removed
            // below.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // Determine if it's a different stream URL from the last bad one.
                    if (isDifferentFromLastBad(audioItem.url)) {
                        // Live streams fetch stream info unless the URL equals lastBadHtml; in
                        // that case the dialog shows with ShoutcastInfo.none() and no request is
                        // made.
                        trackInfoItem = audioItem;
                        StreamInfoTask.DownloadCallback listener = new StreamInfoTask.DownloadCallback() {
                            @Override
                            public void onInfo(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.none());
                    }
                } else {
                    // Non-live items read file tags: assets go through AssetInfoTask with an asset
                    // descriptor, everything else through FileInfoTask with the URL.
                    trackInfoItem = audioItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo fileInfo) {
                            showFileInfo(audioItem, fileInfo);
                        }
                    };
                    boolean isAsset = audioItem.isAsset();

                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String fileName = audioItem.url;
                            // An asset sits inside the playlist folder when one is set. For
                            // example, folder "a" and URL "t.mp3" open "a/t.mp3".
                            String folder = currentPlaylist.folder;

                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // info dialog shows the title and description with blank tag fields.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            // The removal and the info dialog are posted, so they run after this
                            // prepare call returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        showFileInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.url});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the long-press menu. Each entry's item id is the list index and its group id names
     * the action handled in onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int listIndex) {
        if (currentPlaylist != null && currentPlaylist.hasIndex(listIndex)) {
            AudioItem item = currentPlaylist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a telephony-capable device, as isPhone decides.
            if (ringtoneAllowed && isPhone()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so a click with no valid row does nothing.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the pending request, then offers to open the system write-settings screen for this
     * package. Its result returns to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent permissionIntent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    permissionIntent.setData(Uri.parse(
                                    "package:com.solrivio.quran.uzbekmp3"));
                    startActivityForResult(permissionIntent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
            }
        };
        DialogInterface.OnCancelListener cancelListener = (dialog) -> {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Clears the fetch state at once, so onSaveInstanceState no longer records a fetch in
     * progress, then posts the dialog swap through the handler.
     */
    private void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutCastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(audioItem, shoutCastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(audioItem.url);
                }
            });
        }
    }

    /**
     * With real stream info, the title gets the stream description after a blank line, and the
     * shoutcast block lists status, listeners, peak, maximum and bitrate on separate lines.
     * Without it, only the title is set.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutCastInfo) {
        // none() is compared by identity, so only the exact instance it returns counts as absent
        // info.
        if (shoutCastInfo != null && shoutCastInfo != ShoutcastInfo.none()) {
            String sep = System.getProperty("line.separator");
            String title = (shoutCastInfo.getDescription().length() > 0) ?
                    audioItem.title + sep + sep + shoutCastInfo.getDescription() : audioItem.title;

            trackInfoTitle = title;
            // A non-zero onlineStatus selects the online text; 0 selects offline.
            trackInfoShoutcast = getString(shoutCastInfo.onlineStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                    getString(R.string.metadata_current_listeners, shoutCastInfo.currentListeners,
                            shoutCastInfo.totalListeners) + sep +
                    getString(R.string.metadata_peak_listeners, shoutCastInfo.peakListeners) + sep +
                    getString(R.string.metadata_max_listeners, shoutCastInfo.maxListeners) + sep +
                    getString(R.string.metadata_bitrate, shoutCastInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Stream info carries no tags, so artist, album and year are cleared, which hides those
        // sections in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Like showTrackInfo but for file tags; the fields are filled inside the posted runnable, just
     * before the dialog is shown.
     */
    private void showFileInfo(AudioItem audioItem, TrackInfo fileInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    trackInfoTitle = audioItem.title;
                    // A null fileInfo, as after an asset-open failure, leaves artist, album and
                    // year empty.
                    trackInfoArtist = fileInfo != null ? fileInfo.artist : "";
                    trackInfoAlbum = fileInfo != null ? fileInfo.album : "";
                    trackInfoYear = fileInfo != null ? fileInfo.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Returns "audio_event": EVENT_PREFIX "Audio" lowercased, joined by "_" to "event".
     */
    private static String getEventName() {
        return EVENT_PREFIX.toLowerCase() + "_" + "event".toLowerCase();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is created lazily and reused, so each new message replaces the
            // previous text. Null or empty messages are ignored.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    /**
     * This preferences file holds the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.solrivio.quran.uzbekmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: saved preference first, then currentPlaylist, then the service, then OFF.
     */
    private RepeatMode resolveRepeatMode() {
        RepeatMode repeatMode = savedRepeatMode();

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else { // use default repeat mode.
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private ShuffleMode resolveShuffleMode() {
        ShuffleMode shuffleMode = savedShuffleMode();

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else { // use default shuffle mode.
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A missing key yields OFF. A stored string that is not a RepeatMode name makes valueOf throw.
     */
    private RepeatMode savedRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    /**
     * A missing key yields SEQUENTIAL. A stored string that is not a ShuffleMode name makes
     * valueOf throw.
     */
    private ShuffleMode savedShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * A null argument leaves that mode's stored value unchanged. commit writes synchronously, so a
     * following resolve call sees the new value.
     */
    private void savePlaylistMode(ShuffleMode shuffleMode, RepeatMode repeatMode) {
        boolean saveShuffle = (shuffleMode != null);
        boolean saveRepeat = (repeatMode != null);

        if (saveShuffle || saveRepeat) {
            SharedPreferences settings = getPrefs();

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    if (saveShuffle) {
                        editor.putString("PLAYLIST_MODE", shuffleMode.name());
                    }

                    if (saveRepeat) {
                        editor.putString("REPEAT_MODE", repeatMode.name());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The mode is set on currentPlaylist and on the service's playlist, each reshuffled when
     * switching to SHUFFLE, then shown and saved.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist p;
        p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no local playlist or it
                // holds different tracks, so a track set already shuffled through currentPlaylist
                // is not shuffled again.
                if (currentPlaylist == null || !p.isSameTracks(currentPlaylist)) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        savePlaylistMode(shuffleMode, null);

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service, the local playlist, the indicator and the preferences,
     * each independently of the others.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        savePlaylistMode(null, repeatMode);

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The time label is looked up on first use and then cached.
     */
    private void setCurrentTimeText(String txt) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(txt);
        }
    }

    private void setTotalTimeText(String txt) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(txt);
        }
    }

    /**
     * The SeekBar is looked up only if not already cached; this method then shows zero progress
     * and 0:00.
     */
    private void resetProgressDisplay() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Stops the Blinker and forces the time label visible, so it cannot stay hidden halfway
     * through a blink.
     */
    private void startStatusBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the Blinker; callers use this when playback is paused.
     */
    private void stopStatusBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Records statusText before updating the view, so the saved state keeps the text even when the
     * label is missing.
     */
    private void setTitleText(String txt) {
        statusText = txt;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(txt);
        }
    }

    /**
     * Asks the PlaylistManager to expand the track resources into a playlist and save it
     * afterwards. The expander-built playlist is placed in the manager's static slot before the
     * service starts, and the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1591392002_cdeef328b9_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1591392002_cdeef328b9/playlist_2";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.source = Audioplayer_1591392002_cdeef328b9.this.getClass().getName();

        Audioplayer_1591392002_cdeef328b9_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1591392002_cdeef328b9_track_files);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1591392002_cdeef328b9_track_titles);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1591392002_cdeef328b9_track_descriptions);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1591392002_cdeef328b9_track_types);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591392002_cdeef328b9_playlist.json");
        // Requests saving after expansion, which is why the EXPANDED handler does not call
        // savePlaylistState itself.
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner starts now, or is deferred until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Hands a new playlist to the service while keeping the service's current track selected. If
     * the service is on another, unrelated playlist, the method returns without changing it.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                // When the service already holds exactly currentPlaylist, the index needs no
                // translation; otherwise the new playlist must at least match the service's.
                if (!servicePlaylist.isEqual(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if its item is the one actually
                    // playing. Otherwise the playing item is searched in the new playlist, first
                    // as an item, then by URL. Example: index 3 but the playing item sits at 5 in
                    // the new list gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);

                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the playlist's current index
                    // unchanged.
                    if (playlist.hasIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The playlist takes the service's playback state, so rows can show it.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Installs or updates the adapter, restores the scroll position, and, if the service is bound,
     * starts any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_audioplayer_1591392002_cdeef328b9));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            // The service is connected. Start playback depending on whether we have a track to play.
            if (autoPlayTrack >= 0) {
                // Example: with the service paused on another playlist, the requested track plays;
                // if it is paused on this one, it stays paused.
                boolean sameList = currentPlaylist.matches(audioService.getPlaylist());

                // Play only when stopped, or when paused on another playlist.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without any pending start, the method returns without changing
                // pendingTrackStart.
                if (!pendingTrackStart) {
                    return;
                }

                boolean sameList = currentPlaylist.matches(audioService.getPlaylist());

                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }

            pendingTrackStart = false;
        }
    }

    /**
     * Moves the playlist cursor, then, if the adapter has an item at that index and the service is
     * known, pushes the playlist and sends a play Intent for the index. recyclerView must already
     * exist.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // The title is fetched again on the next updateSeekBar, because a null titleView makes
            // it re-apply the service's title.
            titleView = null;

            // If the service is not bound yet, the same play Intent is used to bind, so
            // onServiceConnected updates the UI once it connects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void restoreListPosition() {
        // Activity-private preferences; the saved index defaults to 0, the top of the list.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            int firstItem = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, for example when no row is fully visible, is stored as 0.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    // The playback state name and current index are stored alongside the scroll
                    // position.
                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylistState() {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1591392002_cdeef328b9_PlaylistManager.class);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591392002_cdeef328b9_playlist.json");
        // The playlist reaches the manager through its static slot, which must be set before the
        // SAVE Intent is handled.
        Audioplayer_1591392002_cdeef328b9_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Refreshes the whole control bar from the service. With this playlist active, it sets range,
     * position, title and time labels and attaches the seek listener; otherwise it shows an idle
     * bar with no_track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if ((audioService.hasTrack())) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only if the label was just
                    // reset or shows no_track, so an error or status message is not overwritten.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getCurrentTitle());
                    }
                    int position = audioService.getProgress();
                    String text = null;

                    // A position of -1 means none is available, shown as 0 and "0:00"; a duration
                    // of -1 is treated the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);

                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int timeTotal = audioService.getDuration();
                    text = null;
                    if (timeTotal != -1) {
                        text = TimeFormatter.format(timeTotal);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // While playing, progressUpdater is scheduled one second out and keeps
                    // rescheduling itself while playback continues.
                    if (audioService.isPlaying()) {
                        // Start updating the progress.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player; programmatic setProgress calls report
                        // fromUser false, so position updates never seek back.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Seek the media player.
                                audioService.seekTo(progress);
                            }

                            // Set the current time display text.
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
            }
            else {
                // Idle state: disabled bar, zeros, play button, no_track title and a steady time
                // label, then a list redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                startStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in indicatorColor; SHUFFLE keeps the current drawable but
     * switches it to iconColor. Any other value is treated like SEQUENTIAL.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorButton != null) {
            int colorId = 0;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = indicatorColor;
                    break;
                case SHUFFLE:
                    colorId = iconColor;
                    break;
                default:
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, ALL_TRACKS and OFF use the plain repeat icon; active
     * modes take iconColor, OFF takes indicatorColor. The final SRC_IN filter replaces any filter
     * set in the switch.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorView != null) {
            int colorId = 0;

            switch (repeatMode) {
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = iconColor;
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = iconColor;
                    break;
                case OFF:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = indicatorColor;
                    break;
                default:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this screen's playlist, and exactly one of the two
        // buttons is visible at a time.
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True whenever the service holds a playlist matching currentPlaylist, whatever its playback
     * state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.matches(audioService.getPlaylist());
    }

    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE does not.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Before API 23 (M), writing system settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a telephony device for ringtones. Each failure shows its own toast; if all pass,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;

            if (currentPlaylist != null) {
                if (currentPlaylist.hasIndex(trackIndex)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path it maps to
     * exists on disk.
     */
    private boolean isFileCached(String filename) {
        boolean isCached =
                (audioCacheService != null) &&
                        filename != null && filename.length() > 0 &&
                        (new File(audioCacheService.getItemPath(filename))).exists();

        return isCached;
    }

    /**
     * A null URL counts as not different, so no fetch starts for it.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean isDifferent = (html != null && !html.equals(lastBadHtml));

        return isDifferent;
    }

    /**
     * Polls the service once a second while it plays. ProgressBar clamps a -1 progress to 0, and
     * the time label shows 0:00 in that case. Polling stops as soon as isPlaying turns false.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position =
                            audioService.getProgress();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Expands the refresh action view if the menu item exists; otherwise it sets
     * startProgressWhenReady so the menu starts the animation when it is created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even when no refresh item exists, so no later menu creation
     * starts the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Reconciles cache records for currentPlaylist's tracks with the files on disk and the
     * service's playback state, off the main thread. It returns whether anything changed, so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's fields through
         * it.
         */
        Audioplayer_1591392002_cdeef328b9 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // cacheEnabled decides whether finished files count as kept; canDownload allows
                // queued items to start downloading.
                boolean cacheEnabled = CachePolicy.keepDownloaded();
                boolean canDownload = CachePolicy.downloadQueued();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.currentPlaylist.matches(
                                    activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, and isCurrentTrack is only used together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.currentPlaylist.size();

                    // The loop checks isCancelled on each item, so onStop's cancel ends it between
                    // items.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.currentPlaylist.getItem(index);

                        if (item != null) {
                            String trackUri = item.url;
                            boolean isCurrentTrack = item.isSame(currentItem);

                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                                // Sync the cached state with the files that actually exist.
                                if (cacheItem.finished) {
                                    // A finished record whose file is gone, or kept while the
                                    // cache is disabled, is marked unfinished.
                                    if (!(cacheEnabled && activity.isFileCached(cacheItem.path))) {
                                        activity.audioCacheService.setItemFinished(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isFileCached(cacheItem.path)) {
                                        activity.audioCacheService.setItemFinished(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading when the policy allows and the
                                // item is cacheable and not live.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track is stale and becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, unchanged otherwise.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the file reconciliation runs; records that need no
                    // change are skipped with continue, and every other one counts as changed.
                    int itemCount = activity.currentPlaylist.size();

                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.currentPlaylist.getItem(index);

                        if (item != null) {
                            String trackUri = item.url;

                            if (activity.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);

                                if (cacheItem.finished) {
                                    if (cacheEnabled && activity.isFileCached(cacheItem.path)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFinished(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.isFileCached(cacheItem.path)) {
                                        activity.audioCacheService.setItemFinished(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground; the list is redrawn only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;

            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
