/*
 * Shows a playlist of audio tracks with a control bar (play, pause, previous, next, shuffle,
 * repeat, seek bar) and drives a bound AudioService from it. onStart binds the service and
 * registers three local broadcast receivers, and onStop undoes each of these. Service broadcasts
 * update the title, times and seek bar, while playlist-manager broadcasts replace the playlist
 * once it has been loaded from its JSON file or expanded from resource arrays in the background.
 * When the resource arrays need no expansion, the playlist is built in place in onCreate. Shuffle
 * and repeat modes persist in shared preferences and are pushed to both the local and the service
 * playlist, and context-menu actions cover track info dialogs, sharing, cache work and setting a
 * track as a system sound behind permission checks.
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
 * Activity for one playlist screen. It listens to its own control buttons through onClick, and to
 * row taps and row context menus that PlaylistAdapter reports back through its two listener
 * interfaces.
 */
public class Audioplayer_1591392144_605c0eb677 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Shared static checker that isParentReachable asks about the "material" parent.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it once from AppInfo, and the
     * value is later passed to AppInfo.appTitle when building fallback share text.
     */
    int appTheme = -1;

    /**
     * True when the track resource arrays need expansion. In that case the playlist comes from the
     * PlaylistManager service instead of being built in onCreate, is saved back to file in onStop
     * and may be reloaded in onRestart. Kept across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service exist;
     * onServiceConnected and refreshList clear it after use so it fires only once.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Request code of the sound type waiting on a permission (the ringtone, notification or alarm
     * code), or -1 when nothing is pending. It is always set and cleared together with
     * pendingSoundType.
     */
    private int pendingPermRequest = -1;
    /**
     * Holds the playlist index of the track waiting on a permission, or -1. It is paired with
     * pendingPermRequest so that setAsSound can resume after the system dialog or the settings
     * screen returns.
     */
    private int pendingSoundType = -1;

    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while the menu contains it; null before the menu is created
     * and when refresh is removed, which makes the spinner helpers defer their work.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the options menu existed, so that onCreateOptionsMenu
     * can start the spinner once refreshMenuItem is available. Saved across recreation.
     */
    private boolean startProgress;
    /**
     * Decides whether the refresh item stays in the options menu; onCreate sets it from
     * playlistExpandable, so only expandable playlists offer a manual refresh.
     */
    private boolean needRefresh;

    /**
     * Filled in by audioConnection when the service connects. onStop leaves it in place and only
     * onDestroy clears it, so every use is null-checked.
     */
    private AudioService audioService;
    private PlayerType streamType = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text written to the title view, including the "no track" string. Other code compares
     * against that string to decide whether to overwrite or blank the title, and the text is
     * restored from saved state.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Tint for the main controls and the "on" state of the shuffle and repeat indicators;
     * applyThemeColors replaces this starting value with a theme colour.
     */
    private int activeColor = -536870913;
    /**
     * Tint for indicators in their "off" state; applyThemeColors derives it from activeColor
     * through the toolbar theme.
     */
    private int inactiveColor = -536870913;

    /**
     * True from the moment bindService is called until onStop unbinds. Together with serviceBound
     * it keeps onStart from binding a second time while a connection is still pending.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Set by cacheConnection while the cache service is connected.
     */
    private boolean cacheBound;

    /**
     * Feature switches that decide which entries onCreateOptionsMenu and the row context menu
     * offer; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Phase of the paused-time blink; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted here run on the main thread; the track info
     * code uses it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, or -1 if no default display was returned.
     */
    private int rotation = -1;

    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra, or -1. It is read only
     * on a fresh start so that recreation does not replay it, and it is consumed once by
     * onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Single reusable toast, so rapid mode changes replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    @Override
    public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Paints the music control bar with the requested toolbar colour when one was given (-1 means
     * none), then always re-tints the controls with the colour actually applied.
     */
    @Override
    protected void onToolbarSwatchReady(int requestedColor, int actualColor) {
        if (requestedColor != -1) {
            this.toolbarColor = requestedColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actualColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591392144_605c0eb677_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean isParentReachable() {
        return themeHelper.check(this, "material");
    }

    /**
     * Supplies the layout for the base class. The music controls inside it start as a ViewStub
     * that onCreate inflates.
     */
    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles the activity's
     * playlist with the service's, runs any pending auto-play and refreshes the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The binder carries a reference to the service; the checks below allow audioService
            // to be null after this.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // Brings the seek bar, times and title up to date first, so the paused check below
            // works against a service that has already been synced.
            syncPlaybackUi();
            // A paused service that holds this screen's playlist makes the elapsed time blink,
            // just as the Paused broadcast does.
            if (audioService != null && isCurrentlyPlaying()) {
               if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                   if (blinkTimer != null) {
                       blinkTimer.start();
                   }
               }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply receives this screen's
                // playlist, with auto-play off and a start position of 0, so nothing starts
                // playing on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds a matching playlist, the activity adopts the
                    // service's object. Both sides then share one current index and playback
                    // state, and the adapter is pointed at it so rows show the live state.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track index from the intent wins over the generic pending auto-play,
                // and both flags are cleared so the request fires only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Re-read the modes now that the service exists, because getShuffleMode and
            // getRepeatMode can fall back to the service's values.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection cacheLoader;
    /**
     * Background reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Connection to AudioCacheService. On connect it points the service at the shared cache file
     * name and passes this activity's own cache file name to mergeAndDeleteFile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audioplayer_1591392144_605c0eb677_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }

    };

    /**
     * Background pass that brings each playlist item's cache entry into line with the cache
     * policy, the files on disk and, when AudioService is available, the current playback.
     * doInBackground returns a Boolean saying whether any entry changed, and onPostExecute redraws
     * the list only in that case. The activity field must be assigned before execute, because
     * doInBackground reads through it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audioplayer_1591392144_605c0eb677 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Nothing is done without both a playlist and a connected cache service; the result is
            // then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Policy flags read once per run: whether downloaded files are kept, and whether
                // queued items should download now.
                boolean keepFiles = CachePolicy.keepDownloaded();
                boolean queueDownloads = CachePolicy.downloadQueued();

                String url;

                if (activity.audioService != null) {
                    // Playback states are applied only when the service is playing this playlist;
                    // otherwise the current item is AudioItem.empty() and the loop treats nothing
                    // as current.
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentItem = null;
                    if (matches) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked for each item, so cancel(true) from onStop ends a long pass
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            boolean isCurrent = item.isSame(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A finished entry stays finished only when files are kept and the
                                // file still exists in the cache. For example, keepFiles false
                                // turns every finished entry back to unfinished and marks the run
                                // as changed.
                                if (cacheItem.finished) {
                                    boolean changedFinished = false;
                                    if (!keepFiles || !activity.isFileCached(cacheItem.path)) {
                                        changedFinished = true;
                                    }
                                    if (changedFinished) {
                                        activity.audioCacheService.setItemFinished(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = keepFiles && activity.isFileCached(cacheItem.path);
                                    if (keep) {
                                        activity.audioCacheService.setItemFinished(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items restart their download only when policy allows it
                                // and the item is cacheable and not a live stream.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.source.isLive()) {
                                            activity.audioCacheService.download(item.url);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING marks left on an item that is not the
                                    // service's current track of this playlist are turned into
                                    // STOPPED.
                                    if (!matches || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track of a matching playlist takes STREAMING, PLAYING or
                            // PAUSED from the service. If the service is neither playing nor
                            // paused, continue skips the change flag, so the item keeps whatever
                            // state the code above left it in.
                            if (matches) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    } else {
                                        continue;
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without AudioService only the finished and downloaded flags are reconciled;
                    // no playback states are touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.finished) {
                                    boolean valid = false;
                                    if (keepFiles && activity.isFileCached(cacheItem.path)) {
                                        valid = true;
                                    }
                                    if (!valid) {
                                        activity.audioCacheService.setItemFinished(url, false);
                                        changed = true;
                                    }
                                    // Finished entries need no further checks in this branch once
                                    // their flag has been validated.
                                    continue;
                                }

                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                boolean keep = keepFiles && activity.isFileCached(cacheItem.path);
                                if (keep) {
                                    activity.audioCacheService.setItemFinished(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only for a run that was not cancelled and changed at least one
            // entry, which avoids needless rebinding of every row.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.list != null) {
                    RecyclerView.Adapter adapter = activity.list.getAdapter();
                    if (adapter != null) {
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
     * Playlist shown in the list. It starts as the one built in onCreate and can be replaced by
     * the service's object on connect or by a PlaylistManager result; the service may end up
     * sharing the same instance.
     */
    private Playlist playlist;

    /**
     * Sets up the views, restores saved state, then either builds the playlist right away or
     * leaves it to the PlaylistManager service, whose broadcasts arrive after onStart registers
     * the receiver.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1591392144_605c0eb677_activity_title);
        
        // Inflates the music controls into the stub; with NO_ID as the inflated id the inflated
        // root keeps the id from its own layout. The stub is hidden if inflation yields nothing.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not cached yet and are null-checked, because a
        // layout may leave some of them out; each one routes to onClick.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        list = (RecyclerView)findViewById(R.id.recycler);
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        boolean showingTrackInfo = false;
        // The theme is resolved once per instance; it is used later in share text fallbacks.
        if (appTheme == -1) {
            appTheme = AppInfo.appTheme(this);
        }

        // Restores the track info dialog state, the title text and the spinner and expansion
        // flags. A pending track info fetch forces the local showingTrackInfo to true, which
        // changes the playlist age limit below.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            gettingTrackItem = savedState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            infoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once, so the bar does not flash "no track" before
                // the service connects.
                setTrackTitle(statusText);
            }

            startProgress = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so rotating the screen does not repeat the
        // auto-play request.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the PlaylistManager is not already loading, decide how to obtain the playlist;
        // otherwise the running load will report back through the receiver.
        if (!Audioplayer_1591392144_605c0eb677_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392144_605c0eb677_track_types, R.array.Audioplayer_1591392144_605c0eb677_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // The age limit for the saved playlist file is passed on to the manager: 0 while a
                // track info dialog is being restored, otherwise one day, 1000 × 60 × 60 × 24 =
                // 86,400,000 ms.
                long maxAgeMillis = -1;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }

                scheduleLoadPlaylist(maxAgeMillis);

            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, with the persisted modes and this class as its source, and then shown
                // right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1591392144_605c0eb677/playlist_21";
                expander = expander.withResources(
                                this,
                                R.array.Audioplayer_1591392144_605c0eb677_track_files,
                                R.array.Audioplayer_1591392144_605c0eb677_track_titles,
                                R.array.Audioplayer_1591392144_605c0eb677_track_descriptions,
                                R.array.Audioplayer_1591392144_605c0eb677_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.source = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // A load is already running, for example after recreation. On a fresh start
            // expandability is recomputed for the refresh item, and the spinner resumes if an
            // expansion is underway.
            if (savedState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392144_605c0eb677_track_types, R.array.Audioplayer_1591392144_605c0eb677_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audioplayer_1591392144_605c0eb677_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.show(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // With -1, applyThemeColors takes the colours from the toolbar theme until
        // onToolbarSwatchReady supplies the actual one.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Works out activeColor and inactiveColor and tints every control with them. An argument of -1
     * means the colour comes from the toolbar theme; if the theme attribute is missing, the
     * previous activeColor is kept. Shuffle and repeat start out in inactiveColor, and
     * updateShuffleIndicator and updateRepeatIndicator later switch them to the active tint.
     */
    private void applyThemeColors(int actualColor) {
        Context context = this;
        if (actualColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(context, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                actualColor = ThemeUtils.colorOf(ThemeUtils.themedContext(context, toolbarTheme));
                activeColor = actualColor;
            }
        } else {
            activeColor = actualColor;
        }
        // Starts equal to activeColor and is tinted below only when a toolbar theme exists.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveThemeRes(context, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.tinted(ThemeUtils.themedContext(context, toolbarTheme), activeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView)findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.show(this, contentAdLayout);
    }

    /**
     * Reads the player type, binds AudioService once (the two flags guard against a second bind),
     * registers the service, ringtone and playlist-manager receivers on the local broadcast
     * manager, and then syncs the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with the START action and player type 0 creates the service if needed;
            // audioConnection completes the hookup later.
            Intent intent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters and nulls
        // them, so every start and stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the idle state; onServiceConnected syncs again
        // afterwards.
        syncPlaybackUi();
    }

    /**
     * For expandable playlists, returning to the screen checks the manager's saved status: an
     * EXPANDED status triggers a fresh expansion, and a SAVED status reloads the file with a
     * one-day age limit (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistState =
                    Audioplayer_1591392144_605c0eb677_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistState == PlaylistStatus.SAVED) {
                scheduleLoadPlaylist(86400000L);
            }
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. It shows
     * an idle state unless the service holds a matching playlist; the seek bar is looked up every
     * time because onStop clears the cached reference.
     */
    private void syncPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle state: disabled seek bar, zero times, the "no track" title, no blinking, and a
            // list redraw so no row keeps a playing mark.
            if (audioService == null || !isCurrentlyPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only if the view was dropped (after onStop or
                    // playTrackAt) or the bar still shows nothing or "no track", so now-playing
                    // text received by broadcast is not overwritten.
                    boolean doSetTitle = false;
                    if (titleView == null) {
                        doSetTitle = true;
                    } else {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            doSetTitle = true;
                        }
                    }
                    if (doSetTitle) {
                        String title = audioService.getCurrentTitle();
                        setTrackTitle(title);
                    }

                    int position = audioService.getProgress();
                    // The service reports -1 for an unknown position or duration; both are then
                    // shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String current = TimeFormatter.format(position);
                        setCurrentTime(current);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    String total = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    }
                    setTotalTime(total);

                    // Starts the once-per-second progress loop only while audio is actually
                    // playing; progressRunnable keeps rescheduling itself after that.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only when the service is playing this playlist;
                // programmatic progress updates report fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentlyPlaying()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {

                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseVisibility(isPlaying);
            }
        }
    }

    /**
     * Despite its name, this reports whether the service holds a playlist that matches this
     * screen's playlist, not whether sound is playing. A paused service with this playlist
     * therefore returns true, while an idle service or one playing a different playlist returns
     * false.
     */
    private boolean isCurrentlyPlaying() {
        boolean currentlyPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.matches(servicePlaylist)) {
                    currentlyPlaying = true;
                }
            }
        }
        return currentlyPlaying;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and current track before the activity may go away.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds, unregisters every receiver and drops cached views, so onStart can set everything up
     * again from scratch.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
            !Audioplayer_1591392144_605c0eb677_PlaylistManager.isSaving(this)) {

            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is reset together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views forces setTrackTitle and syncPlaybackUi to look them up again, and
        // makes progressRunnable stop because it finds no seek bar.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels any running track info fetch and releases the service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves everything onCreate restores: the track info fetch and dialog contents with their
     * scroll offset, spinner and refresh flags, expandability and the title text. The keys have to
     * match the ones read in onCreate exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored offset is not written.
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);


        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh item is
     * kept only for expandable playlists, and a spinner requested before the menu existed is
     * started as soon as the refresh item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();
           
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }
    
    /**
     * Handles the overflow and action items; anything not handled here goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.share: {
                String message = "";

                // With a service track, the text is "listening to" plus the title unless that
                // title is the "no track" string, followed by the URL for named items. For
                // example, title "A" on a named item with URL "u" gives listening_to("A") followed
                // by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isNamed()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.url;
                        }
                    }
                } else {
                    // Without a service track, the local playlist's current item is described
                    // instead, when one is selected.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem item1 = playlist.getCurrentItem();
                            message = buildNowPlayingText(item1);
                        }
                    }
                }
                // Fallback text names the app itself.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.appTitle(this, appTheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as a service intent using the action string the service itself
                    // supplies.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;

            // Menu choices change the mode silently, passing no toast message; the indicator
            // buttons use the same helpers with messages.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = null;
                applyShuffleMode(shuffleMode, message);
            } break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = null;
                applyShuffleMode(shuffleMode, message);
            } break;

            // Repeat choices take effect only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String message = null;
                    applyRepeatMode(repeatMode, message);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = null;
                    applyRepeatMode(repeatMode, message);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = null;
                    applyRepeatMode(repeatMode, message);
                    handled = true;
                }
            } break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;

            // Remembers the list position before rebuilding, so restoreScrollPosition can return
            // to it when the expanded playlist arrives.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
            } break;

        }

        boolean v = handled || super.onOptionsItemSelected(item);

        return v;
    }

    /**
     * Checks the radio item that matches the current mode in the shuffle and repeat submenus.
     * Every repeat mode except ONE_TRACK and ALL_TRACKS maps to the "off" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = shuffleMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                    } break;
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                    } break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Builds a row's context menu. Each entry's group id selects the action and its item id
     * carries the row position, which onContextItemSelected reads back as the track index.
     * Positions outside the playlist produce an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.hasIndex(position)) {            
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio; devices without one cannot take a ringtone
        // here.
        if (ringtoneEnabled) {
            if (hasPhoneRadio()) {
                menu.add(MENU_GROUP_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_GROUP_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Dispatches row context actions by group id, using the item id as the track index. An item id
     * of MENU_ITEM_NONE, or any unknown group, goes to the superclass. Known groups always return
     * true, and analytics is touched only for actions that set handled.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    
        int index = item.getItemId();
        if (index != MENU_ITEM_NONE) {
            boolean handled = false;
            switch (item.getGroupId()) {

                // The item is stored first, because the progress dialog's onPrepareDialog reads it
                // to start the fetch.
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            gettingTrackItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                } break;

                case MENU_GROUP_ITEM_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Setting a system sound first needs write-settings access;
                        // setSoundWithPermission then checks storage permission before anything is
                        // written.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_RINGTONE_PERMISSION, index);
                        } else {
                            requestSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                        }
                    }
                } break;

                case MENU_GROUP_ITEM_NOTIFICATION: {
                    if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    }
                    }
                } break;

                case MENU_GROUP_ITEM_ALARM: {
                    if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM_PERMISSION, index);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM_PERMISSION, index);
                    }
                    }
                } break;

                // Shares the selected row's description. A missing item or playlist shows an error
                // toast and starts nothing.
                case MENU_GROUP_ITEM_SHARE: {
                    if (shareEnabled) {
                        String message = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                message = buildNowPlayingText(item1);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.appTitle(this, appTheme));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                }
                } break;

                case MENU_GROUP_ITEM_PLAY:
                case MENU_GROUP_ITEM_PLAY_NOW: {
                    playTrackAt(index);
                    handled = true;
                } break;

                // Pause and stop act only when the service holds this playlist and the index is
                // playable; auto-play is turned off first, so the service does not restart on its
                // own.
                case MENU_GROUP_ITEM_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean isOk = playlist.matches(audioService.getPlaylist());
                        if (isOk) {
                            isOk = playlist.isPlayable(index);
                        }
                        if (isOk) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } break;

                case MENU_GROUP_ITEM_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isOk = playlist.matches(audioService.getPlaylist());
                        if (isOk) {
                            isOk = playlist.isPlayable(index);
                        }
                        if (isOk) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } break;

                // If the service is playing this playlist, the playback is sought to 0 and the
                // cached progress reset; otherwise only the cached progress is reset, and only
                // while the cache service is connected. The list is redrawn whenever something was
                // reset.
                case MENU_GROUP_ITEM_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean isOk = playlist.matches(audioService.getPlaylist());
                        if (isOk) {
                            isOk = playlist.isPlayable(index);
                        }
                        if (isOk) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
                            }
                            rewound = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
                                rewound = true;
                            }
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = list.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;

                case MENU_GROUP_ITEM_CLEAR_CACHE: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            // A connected cache service deletes directly; otherwise a DELETE
                            // intent starts the cache service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item1.url);
                            } else {
                                Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", item1.url);
                                startService(intent);
                            }
                        }
                    }
                } break;

                // Re-downloads a non-live cacheable track and plays it afterwards. The play intent
                // carries the index, player type, playlist id, manager prefix and title, plus a
                // nested PendingIntent that loads this screen's playlist file. Distinct request
                // codes from RequestCodes.next() keep the two PendingIntents from matching earlier
                // ones.
                case MENU_GROUP_ITEM_REDOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (item1.isCacheable()) {
                                if (!item1.source.isLive()) {
                                    int requestCode = RequestCodes.next();
                                    Playlist playlist1 = playlist;
                                    String title = item1.title;

                                    Intent playIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.PLAY", null, this, AudioService.class);

                                    playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
                                    playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

                                    if (playlist1 != null) {
                                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", playlist1.sourceName);
                                    }

                                    playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audioplayer_1591392144_605c0eb677_PlaylistManager.getActionPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", title);
                                    }

                                    Intent playlistIntent = Audioplayer_1591392144_605c0eb677_PlaylistManager.createLoadIntent(this,
                                            "Audioplayer_1591392144_605c0eb677_playlist.json");
                                    playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                                    PendingIntent playAction = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);
                                    // The cache service receives the play PendingIntent either
                                    // directly or through a DOWNLOAD intent with AUTOPLAY set, so
                                    // playback starts once the download finishes.
                                    if (playAction != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(item1.url, false, true, playAction);
                                        } else {
                                            Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", item1.url);
                                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true);
                                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", playAction);
                                            startService(intent);
                                        }
                                        handled = true;
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                } break;

                // Same download without auto-play.
                case MENU_GROUP_ITEM_REDOWNLOAD_ONLY: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (item1.isCacheable()) {
                                if (!item1.source.isLive()) {
                                    if (audioCacheService == null) {
                                        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", item1.url);
                                        intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);
                                        startService(intent);
                                    } else {
                                        audioCacheService.download(item1.url);
                                    }
                                }
                            }
                        }
                    }
                } break;

                // Cancelling needs the connected cache service; without it the request is dropped.
                case MENU_GROUP_ITEM_STOP_DOWNLOAD: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                audioCacheService.cancelDownload(item1.url);
                            }
                        }
                    }
                } break;
                
                default:
                    return super.onContextItemSelected(item);
            }
            
            if (handled) {
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Routes taps on the control bar. Play and pause go to the service. Previous and next go to
     * the service only when it holds this playlist; otherwise they move the local cursor, so the
     * next play starts from the new track.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Hands this playlist to the service and asks it to play the playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentlyPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Off-service navigation only updates the highlighted row; nothing starts
                    // playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentlyPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode existingMode = getShuffleMode();
                String message = null;
                // Toggles between SEQUENTIAL and any other mode, with a toast that announces the
                // new state.
                if (existingMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    existingMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    existingMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                applyShuffleMode(existingMode, message);
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode existingMode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch (existingMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    } break;

                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    } break;

                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    } break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Second gate before setting a system sound. It records the pending request, then asks for
     * storage permission (with a rationale dialog when the system suggests one) using the sound
     * code as the request code. When permission is already held, it applies the sound at once. For
     * example, ringtone code 1 for track 4 stores 1 and 4, and a later grant calls setAsSound(4,
     * TYPE_RINGTONE).
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingPermRequest = soundType;
        pendingSoundType = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the stored code, so onRequestPermissionsResult can
                                        // tell which sound type to set.
                                        ActivityCompat.requestPermissions(Audioplayer_1591392144_605c0eb677.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                    } break;

                                    // Any button other than the positive one abandons the request
                                    // and clears both pending values.
                                    default: {
                                        pendingPermRequest = -1;
                                        pendingSoundType = -1;
                                    } break;

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingPermRequest = -1;
                                        pendingSoundType = -1;
                                    } break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Only the three sound codes are mapped; any other code sets nothing but still clears
            // the pending pair.
            switch (soundType) {
                case REQUEST_RINGTONE_PERMISSION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                } break;

                case REQUEST_NOTIFICATION_PERMISSION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } break;

                case REQUEST_ALARM_PERMISSION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                } break;
            }
            pendingPermRequest = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * First gate on API 23 and later. It explains the need for write-settings access and opens the
     * system settings page for this package. onActivityResult resumes the flow with the stored
     * pair when the user comes back.
     */
    private void requestSettingsPermission(int soundType, int trackIndex) {
        pendingPermRequest = soundType;
        pendingSoundType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.solrivio.quran.uzbekmp3");
                            intent.setData(uri);
                            startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
                        } break;

                        default: {
                            pendingPermRequest = -1;
                            pendingSoundType = -1;
                        } break;

                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermRequest = -1;
                            pendingSoundType = -1;
                        } break;
                    }

                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermRequest = -1;
                    pendingSoundType = -1;
                }
            });
    }

    /**
     * Before API 23 writing system settings needs no grant, so the result is true; from API 23 it
     * follows Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                canWrite = true;
            } else {
                canWrite = false;
            }
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Continues a storage permission request. The request code picks the sound type and
     * pendingSoundType supplies the track. An empty grantResults array, as after an interrupted
     * request, counts as a denial. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case REQUEST_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case REQUEST_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        pendingPermRequest = -1;
        pendingSoundType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // After the settings page, a granted write permission moves on to the storage check
            // with the saved pair; a refusal drops the request.
            case REQUEST_CODE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    if (pendingPermRequest != -1 && pendingSoundType != -1) {
                        setSoundWithPermission(pendingPermRequest, pendingSoundType);
                    }
                } else {
                    pendingPermRequest = -1;
                    pendingSoundType = -1;
                }
            } break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; dismissing the
     * dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        alert.show();
    }

    /**
     * Asks the PlaylistManager service to expand the resource arrays into a playlist and save it
     * to the JSON file. An expander built with the same id, modes and source (but no arrays) is
     * registered as the manager's current playlist, and the result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast. The spinner runs until one of them arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1591392144_605c0eb677_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1591392144_605c0eb677/playlist_21";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.source = getClass().getName();
        Audioplayer_1591392144_605c0eb677_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1591392144_605c0eb677_track_files);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1591392144_605c0eb677_track_titles);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1591392144_605c0eb677_track_descriptions);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1591392144_605c0eb677_track_types);

        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591392144_605c0eb677_playlist.json");
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. It needs
     * mounted external storage, a playlist, a valid index, a non-live source and, for ringtones, a
     * phone radio, and shows a toast for each missing condition.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.hasIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String typeName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }  else {
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Only ringtone, notification and alarm are
     * accepted; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeName = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = R.string.ringtone;
            } break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = R.string.notification_sound;
            } break;

            case RingtoneManager.TYPE_ALARM: {
                typeName = R.string.alarm_sound;
            } break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(typeName);
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE, as on a device with no phone
     * radio; a missing TelephonyManager counts as having one.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action into its progress view. Before the menu exists it only records
     * the request in startProgress for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu creation does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }

    /**
     * Progress loop. Each run copies the service position to the seek bar and time, and reposts
     * itself after 1000 ms only while the service is playing. It stops on its own once playback
     * stops or onStop clears the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getProgress();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String current = TimeFormatter.format(position);
                        setCurrentTime(current);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Makes a row the current track and asks the service to play it. The local index is set first,
     * so the list highlights the row even when nothing plays. Playback starts only if the adapter
     * has an item at that index and the service is connected. The title view is dropped, so the
     * next sync rewrites the title.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null;
                // If the connection was lost, the play intent is reused to bind again; otherwise
                // the controls are synced right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is reported and the
     * service holds this playlist, so a track from another screen's playlist still shows play
     * here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean show = isPlaying;
        if (isPlaying && !isCurrentlyPlaying()) {
            show = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState always saves the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Resets the bar and elapsed time, looking up the seek bar again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and otherwise swapping its
     * playlist, and scrolls back to the saved row. It then consumes any pending auto-play, which
     * fires only when the service is active or is paused on a different playlist. The intent's
     * track request is cleared either way.
     */
    private void refreshList() {
        if (list == null) {
            return;
        }

        if (list.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1591392144_605c0eb677);
            list.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

            }
        }
        
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matchesPlaylist = playlist.matches(servicePlaylist);

                if (audioService.isActive() || (audioService.isPaused() && !matchesPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matchesPlaylist = playlist.matches(servicePlaylist);

                if (audioService.isActive() || (audioService.isPaused() && !matchesPlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Saves the playlist to its JSON file through the PlaylistManager. The playlist itself goes
     * through the static setCurrentPlaylist, and the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1591392144_605c0eb677_PlaylistManager.class);

        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591392144_605c0eb677_playlist.json");
        Audioplayer_1591392144_605c0eb677_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the PlaylistManager to load the saved playlist file, passing along the age limit chosen
     * by the caller.
     */
    private void scheduleLoadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1591392144_605c0eb677_PlaylistManager.class);

        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591392144_605c0eb677_playlist.json");
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Prepares a freshly loaded playlist before it goes to the service. When the service holds a
     * separate playlist that matches the loaded one, the current track is carried over. A service
     * playlist that does not match makes the method return without handing anything over. Callers
     * pass the object they just stored in playlist, so isEqual compares the service's playlist
     * with the loaded one.
     */
    private void mergeSavedPlaylist(Playlist savedPlaylist) {
        if (audioService != null) {
            if (savedPlaylist != null) {

                Playlist playingPlaylist = audioService.getPlaylist();

                if (playingPlaylist != null) {
                    Playlist.reset();
                    if (!playingPlaylist.isEqual(playlist)) {
                        if (!playingPlaylist.matches(savedPlaylist)) {
                            return;
                        }
                        // The service playlist's index is trusted only while the item at it is
                        // still the service's current item; otherwise the current item is looked
                        // up in the loaded playlist, first by item and then by URL. For example,
                        // if the item is found at 5, the loaded playlist's current index becomes
                        // 5.
                        int index = playingPlaylist.getCurrentIndex();
                        if (index != -1) {
                            if (!AudioItem.areSame(playingPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                                index = -1;
                                AudioItem item = audioService.getCurrentItem();
                                if (item != null) {
                                    index = savedPlaylist.indexOf(item);
                                    if (index == -1) {
                                        index = savedPlaylist.indexOfUrl(item.url);
                                    }
                                }
                            }
                        } else {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = savedPlaylist.indexOf(item);
                                if (index == -1) {
                                    index = savedPlaylist.indexOfUrl(item.url);
                                }
                            }
                        }
                        // An index that was not found (-1) leaves the loaded playlist's position
                        // unchanged.
                        if (savedPlaylist.hasIndex(index)) {
                            savedPlaylist.setCurrentIndex(index);
                        }
                    }
                    // Carries the service's playback state over so rows keep showing play or pause
                    // marks after the swap.
                    savedPlaylist.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(savedPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * The sound codes double as permission request codes in onRequestPermissionsResult; 50
     * identifies the return from the write-settings screen.
     */
    private final static int REQUEST_CODE_SETTINGS_PERMISSION = 50;
    private final static int REQUEST_RINGTONE_PERMISSION = 1;
    private final static int REQUEST_NOTIFICATION_PERMISSION = 2;
    private final static int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Registered in onStart for SetRingtoneService's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Stops the blink and leaves the time visible; this does nothing until the time view has been
     * looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Runnable driven by Blinker that alternates the elapsed-time view between visible and
     * invisible on each tick, used while playback is paused.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Applies AudioService broadcasts to the controls. Everything is ignored unless the service
     * holds this screen's playlist, so another playlist's playback never changes this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentlyPlaying()) {
                return;
            }

            if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
                intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum constant name and is parsed back with valueOf.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and clears progress
                    // before the duration is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    } break;

                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                    } break;

                    // Paused keeps the position, shows play and makes the time blink.
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    } break;

                    // Stopped clears progress and blanks the title, unless it already reads "no
                    // track".
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                    } break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so their play marks follow the service.
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The new position is shown directly, with 0 as the default when the extra is
                    // missing.
                    int position = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String current = TimeFormatter.format(position);
                    setCurrentTime(current);
                }
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". Text arriving after the service stopped becomes
                // an empty title instead, unless the bar already reads "no track".
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action)) {
                // Errors replace the title text so they can be seen in the bar.
                String message = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles PlaylistManager results: loaded or expanded playlists replace the current one, a
     * failed load falls back to expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because matches has to compare the
                // service's playlist with the old playlist. True when the service has no playlist
                // or follows this screen's.
                boolean isServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1591392144_605c0eb677_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the persisted modes, is reconciled with the
                    // service, shown, and saved again. The service only receives it when it was
                    // following the previous playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeSavedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistToFile();
                    if (isServicePlaylist) {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                    }
                    syncPlaybackUi();
                    if (audioService != null) {
                        if (isCurrentlyPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same adoption as for a loaded playlist, without saving, because the expansion
                // request already asked the manager to save afterwards.
                Playlist expandedPlaylist = Audioplayer_1591392144_605c0eb677_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeSavedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra(
                    "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // Only an expansion failure needs a UI reaction here, which is stopping the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                        } break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as a row no longer attached to the adapter, are ignored.
     */
    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The mode is taken from preferences first. Because loadShuffleMode defaults to SEQUENTIAL
     * when nothing is stored, the playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Mode preferences live in a fixed named file, separate from the activity-private preferences
     * that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solrivio.quran.uzbekmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored values must be ShuffleMode constant names, because valueOf parses them;
     * applyShuffleMode writes them with name().
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String shuffleModeName = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current icon and tints it active; every other mode restores the plain
     * shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, ALL_TRACKS uses the plain icon in the active
     * tint, and OFF or any other mode uses the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    repeatButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        String repeatModeName = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, refreshes the
     * indicator, persists the mode and shows the optional message. The service's playlist is not
     * shuffled again when isSameTracks reports it equal to the local one.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean alreadyShuffled = playlist != null ? servicePlaylist.isSameTracks(playlist) : false;
                if (!alreadyShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        String modeName;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                modeName = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                // commit writes synchronously, so the next getShuffleMode sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row (-1 for an empty or partly visible list is stored as 0),
     * together with the playlist's playback state and current index, in activity-private
     * preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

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
     * Scrolls to the stored row, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }

        }
    }

    /**
     * Sends the repeat mode to the service, stores it on the local playlist, updates the
     * indicator, persists it and shows the optional message.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        String modeName;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                modeName = repeatMode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses the single toast, so a second message replaces the first instead of waiting behind
     * it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Runs on the cache task's background thread. The cache service resolves the stored name to a
     * file path; without a connected service, or for a null or empty name, the result is false.
     */
    private boolean isFileCached(String filename) {
        boolean isCached = false;
        if (audioCacheService != null) {
            if (filename != null && filename.length() > 0) {
                File file = new File(audioCacheService.getItemPath(filename));
                if (file.exists()) {
                    isCached = true;
                }
            }
        }
        return isCached;
    }

    /**
     * showDialog ids: one for the progress dialog during a fetch, one for the info dialog itself.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * Context menu group ids, read by onContextItemSelected; MENU_ITEM_NONE marks an item id that
     * carries no track index.
     */
    static final int MENU_ITEM_NONE = -1;
    static final int MENU_GROUP_ITEM_RINGTONE = 1;
    static final int MENU_GROUP_ITEM_NOTIFICATION = 2;
    static final int MENU_GROUP_ITEM_ALARM = 3;
    static final int MENU_GROUP_ITEM_SHARE = 4;
    static final int MENU_GROUP_TRACK_INFO = 6;
    static final int MENU_GROUP_ITEM_REDOWNLOAD = 11;
    static final int MENU_GROUP_ITEM_REDOWNLOAD_ONLY = 12;
    static final int MENU_GROUP_ITEM_STOP_DOWNLOAD = 13;
    static final int MENU_GROUP_ITEM_PLAY = 14;
    static final int MENU_GROUP_ITEM_PLAY_NOW = 15;
    static final int MENU_GROUP_ITEM_PAUSE = 16;
    static final int MENU_GROUP_ITEM_STOP = 17;
    static final int MENU_GROUP_ITEM_REWIND = 18;
    static final int MENU_GROUP_ITEM_CLEAR_CACHE = 19;

    /**
     * Marker compared by isHtmlChanged and kept across recreation. Declared volatile because it is
     * shared with other threads.
     */
    volatile String lastBadHtml;
    /**
     * Fetch and dialog state for track info. Everything except the task and the view is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    TrackInfoTask trackInfoTask;
    AudioItem gettingTrackItem;
    boolean showingTrackInfo;
    int infoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once by onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View infoDialogView;

    /**
     * Builds "listening to" text for an item: the title with album, artist and year in
     * parentheses, each present part separated by ", ", plus the URL for named items, or just the
     * URL when there is no title. For example, title "T", album "A" and year "Y" give "T (A, Y)".
     * A null item still gives the wrapper with empty content.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    String message = title;
                    message += " (";
                    if (haveAlbum) {
                        message += album;
                        if (haveArtist) {
                            message += ", " + artist;
                        }
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveArtist) {
                        message += artist;
                        if (haveYear) {
                            message += ", " + year;
                        }
                    } else if (haveYear) {
                        message += year;
                    }
                    message += ")";
                    title = message;
                }
                nowPlaying = title;
                if (item.isNamed()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        String text = getString(R.string.listening_to, nowPlaying);
        return text;
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; null gives false.
     */
    private boolean isHtmlChanged(String html) {
        boolean isChanged = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * Fills the info dialog fields for an item and shows the dialog. The task references are
     * cleared at once, and the rest is posted to the main-thread handler because it removes and
     * shows dialogs.
     */
    void prepareTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Stream info other than ShoutcastInfo.none() appends its description to the
                    // title after two line separators, for example "Title", blank line, "Desc",
                    // and lists online status, listeners, peak, maximum and bitrate on separate
                    // lines.
                    if (info != null) {
                        if (info != ShoutcastInfo.none()) {
                            String lf = System.getProperty("line.separator");

                            if (info.getDescription().length() > 0) {
                                trackInfoTitle = item.title + lf + lf + info.getDescription();
                            } else {
                                trackInfoTitle = item.title;
                            }

                            shoutcast += getString(info.onlineStatus != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline);
                            shoutcast += lf;
                            shoutcast += getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.totalListeners);
                            shoutcast += lf;
                            shoutcast += getString(R.string.metadata_peak_listeners,
                                    info.peakListeners);
                            shoutcast += lf;
                            shoutcast += getString(R.string.metadata_max_listeners,
                                    info.maxListeners);
                            shoutcast += lf;
                            shoutcast += getString(R.string.metadata_bitrate,
                                    info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top instead of the restored offset.
                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isHtmlChanged(item.url);
                }
            });
        }
    }

    /**
     * Refreshes dialog contents before each showing. For the info dialog every section (heading,
     * rule, text) is shown only when its text is non-empty. For the progress dialog it starts the
     * fetch that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                if (showingTrackInfo && infoDialogView != null) {
                    TextView titleTextView = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title falls back to the "no title" string, so the dialog is
                        // never blank at the top.
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }

                    View artistHeadingView = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLineView = infoDialogView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) infoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeadingView = infoDialogView.findViewById(R.id.album_heading);
                    View albumLineView = infoDialogView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) infoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeadingView = infoDialogView.findViewById(R.id.year_heading);
                    View yearLineView = infoDialogView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)infoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeadingView = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView = infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLineView = infoDialogView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) infoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied after layout by posting, and
                                // only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            } break;

            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item = gettingTrackItem;
                if (gettingTrackItem != null) {
                    // Live items fetch stream info only when isHtmlChanged reports their URL as
                    // different from lastBadHtml; otherwise the dialog opens at once with no
                    // stream data.
                    if (item.source.isLive()) {
                        boolean changed = isHtmlChanged(item.url);

                        if (changed) {
                            gettingTrackItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(
                                new Audioplayer_1591392144_605c0eb677$16(this, item)
                            );
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        } else {
                            prepareTrackInfo(item, ShoutcastInfo.none());
                        }
                    } else {
                        gettingTrackItem = item;
                        final AudioItem item1 = item;
                        Audioplayer_1591392144_605c0eb677$17 listener =
                                new Audioplayer_1591392144_605c0eb677$17(this, item1);
                        // Asset items are opened from the playlist folder when there is one, for
                        // example folder "tracks" and URL "a.mp3" give "tracks/a.mp3". Other items
                        // are read by URL through FileInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.url;
                                if (this.playlist.folder != null && !"".equals(playlist.folder)) {
                                    fileName = playlist.folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1591392144_605c0eb677$18(this, item1));
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audioplayer_1591392144_605c0eb677$19(this));
                    }
                }
            } break;
        }
    }

    /**
     * Creates the two dialogs. The info dialog's view is kept for onPrepareDialog, and both its OK
     * button and cancellation clear showingTrackInfo. Cancelling the indeterminate progress dialog
     * cancels the running task and removes the dialog, so it is created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Audioplayer_1591392144_605c0eb677.this);
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            } break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progDlg = new ProgressDialog(Audioplayer_1591392144_605c0eb677.this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dlg = progDlg;
            } break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

}
