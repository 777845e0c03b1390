/*
 * Shows a playable list of audio tracks with transport controls, and drives playback through a
 * bound AudioService, a bound AudioCacheService and a PlaylistManager service that loads, expands
 * and saves the playlist. The playlist field is the shared state: it is either built directly from
 * resource arrays or replaced when PlaylistManagerReceiver gets a loaded or expanded playlist, and
 * it is then pushed to the service and to the list adapter. onStart binds the audio service and
 * registers three local receivers, and onStop unbinds and unregisters them. A track requested at
 * launch waits in autoPlayTrack until both the playlist and the service exist.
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
import android.support.v4.content.ContextCompat;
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
 * Implements the row click and context menu callbacks of PlaylistAdapter, so row taps and long
 * presses come back here with a row position that is used as an index into playlist.
 */
public class Audioplayer_1591392122_045dbc3548 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static and shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Inflated content of the track info dialog (id 2). onPrepareDialog fills its children, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved across recreation and reapplied
     * in a posted runnable once the description text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by showTrackInfo and carried through the instance
     * state bundle. When a value is null or empty, onPrepareDialog hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the fetch
     * finishes, fails or is cancelled. It is saved as a parcelable, so a recreated activity still
     * treats track info as showing.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that both the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Url of the last live stream whose info fetch came back empty; isNewBadHtml compares against
     * it so the same stream is not queried again. Declared volatile because the StreamInfoTask
     * callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * Value from AppInfo.appTheme, resolved once in onCreate, where -1 means not yet resolved.
     * Share texts pass it to AppInfo.appTitle for their fallback message.
     */
    int sourceId = -1;
    /**
     * True when the track list has to be expanded by PlaylistManager rather than built from
     * resources. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; refreshList or
     * onServiceConnected consumes it, whichever finds both first.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Ringtone request in progress: code 1 is a ringtone, 2 a notification sound and 3 an alarm
     * sound, and -1 means none. pendingRingtoneType holds the playlist index of the chosen row,
     * not a RingtoneManager type.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Service instance taken from the binder in onServiceConnected; it is null before the first
     * connection and after onDestroy. Most callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service instance from cacheServiceConnection. While it is null, downloads and deletes
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache entries with the playlist; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null before the menu is built and whenever needRefresh removed it
     * from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel
     * listeners reset it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB control colors that applyThemeColors replaces. normalColor marks a mode as on and the
     * main controls, while accentColor tints shuffle and repeat when they are off.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private CacheConnection infoLoader;
    /**
     * serviceBinding blocks a second bindService call while a bind is pending; onStop resets both
     * flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * Switches for the context menu entries. With these values, share is the only optional entry,
     * and the ringtone, notification and alarm entries are not added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, is saved
     * across recreation, and is compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Receives the AudioService binder. On connect it reconciles the service's playlist with this
     * screen's, runs any pending auto-play and refreshes the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The instance comes from the binder's serviceRef; the null checks below cover a
            // missing instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons now that the service can be
            // queried.
            updateSeekBarState();

            // A paused track of this playlist is shown by blinking the current time.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, this screen adopts
                    // that instance, so the current index and playback state shown by the adapter
                    // are the service's own.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // A service with no tracks receives this playlist without auto-play, so
                    // connecting does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launch intent takes priority over the generic
                // start-at-first-track request. Both flags are cleared so the request fires only
                // once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators read the saved preferences first, so they show the persisted modes
            // whichever playlist was adopted.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binder and keeps the instance for downloads, deletes and
     * progress resets.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheServiceBound = true;

            // switchFile runs before mergeAndDeleteFile, so the cache service has audio_cache.dat
            // selected when it is handed this screen's own cache file.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audioplayer_1591392122_045dbc3548_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Clears infoLoader together with the bound flag when the cache service goes away.
            infoLoader = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible, making a paused
     * position blink. resetTitleBlink stops it and leaves the view visible.
     */
    private Blinker titleBlinkTimer = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so the chain ends when playback stops. updateSeekBarState starts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getProgress();
                    // A position of -1 means the service knows no position. The bar receives -1,
                    // which a SeekBar clamps to its minimum, and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Posted on the seek bar, so the callback runs on the UI thread; a 1000 ms
                        // delay gives a one-second refresh.
                        long delay = 1000; // 1 second
                        seekBar.postDelayed(progressRunnable, delay);
                    }
                }
            }
        }
    };
    /**
     * Row index from the AutoPlayTrack extra of a fresh launch, or -1 for none. It is played once,
     * by whichever of refreshList or onServiceConnected sees both the playlist and the service
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * Lower-cases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to a label for error messages. Any other value throws, so
     * callers pass only these three types.
     */
    private String getRingtoneTypeLabel(int type) {
        int resource;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = com.solrivio.quran.uzbekmp3.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = com.solrivio.quran.uzbekmp3.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = com.solrivio.quran.uzbekmp3.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }

    /**
     * Stores the text in statusText before touching the view, so the text survives when the view
     * has not been found yet. The view lookup is cached in titleView; setting titleView to null
     * forces a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) this.findViewById(com.solrivio.quran.uzbekmp3.R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Second step of the ringtone flow, after write access to settings: it makes sure storage
     * write permission is held, then calls setRingtoneFromItem. The pending fields carry the
     * request across the permission dialogs so onRequestPermissionsResult can finish it.
     */
    private void requestStoragePermissionAndSet(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is made only after the user confirms the
            // explanation dialog. Cancel, back, or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(com.solrivio.quran.uzbekmp3.R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field, which was set above to the same requestCode, so
                                // the result arrives in onRequestPermissionsResult under that
                                // code.
                                ActivityCompat.requestPermissions(Audioplayer_1591392122_045dbc3548.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // With no rationale needed, the system dialog is shown directly, and its answer
                // arrives in onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Permission is already held: codes 1, 2 and 3 map to ringtone, notification and
            // alarm, and ringtoneType here carries the row index. For example,
            // requestStoragePermissionAndSet(2, 5) sets row 5 as the notification sound.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The work above completes synchronously, so the pending request is cleared at once.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks PlaylistManager to read the saved playlist file, passing maxAgeMillis as the
     * maximum-age extra. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.action.LOAD", null, this, Audioplayer_1591392122_045dbc3548_PlaylistManager.class);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392122_045dbc3548_playlist.json");
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the info task callbacks and from the asset error path. It clears the task
     * bookkeeping at once, then posts the UI work to the handler so the dialog changes run after
     * the current callback returns.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result, final TrackInfo tags) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Removes the progress dialog rather than dismissing it, so the next
                    // showDialog(3) creates a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    String text = "";
                    // ShoutcastInfo.none() is compared by identity, so only the shared empty
                    // instance counts as "no stream data".
                    if (result != null && result != ShoutcastInfo.none()) {
                        // For a live stream with data, a non-empty description is appended to the
                        // title after a blank line. For example, title "Radio" and description
                        // "News" give "Radio", an empty line, then "News".
                        String lineSeperator = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = item.title;
                            trackInfoTitle += lineSeperator + lineSeperator + result.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section lists status, current/total listeners, peak, maximum
                        // and bitrate, one per line, using formatted string resources.
                        text += getString(result.onlineStatus != 0 ? com.solrivio.quran.uzbekmp3.R.string.metadata_status_online : com.solrivio.quran.uzbekmp3.R.string.metadata_status_offline);
                        text += lineSeperator + getString(com.solrivio.quran.uzbekmp3.R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) + lineSeperator + getString(com.solrivio.quran.uzbekmp3.R.string.metadata_peak_listeners, result.peakListeners) + lineSeperator + getString(com.solrivio.quran.uzbekmp3.R.string.metadata_max_listeners, result.maxListeners) + lineSeperator + getString(com.solrivio.quran.uzbekmp3.R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // An empty stream text hides that section in onPrepareDialog.
                    trackInfoShoutcast = text;
                    // tags is null for live streams and for failed asset lookups, which leaves
                    // artist, album and year empty so their sections hide.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A newly fetched info view starts at the top; only a recreated dialog reuses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog case 2 copies these fields into the view before the dialog
                    // appears.
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * The color encodes the mode: accentColor means shuffle is off and normalColor means it is on.
     * Only the sequential and default branches reset the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(com.solrivio.quran.uzbekmp3.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(com.solrivio.quran.uzbekmp3.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(com.solrivio.quran.uzbekmp3.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity playlist and the service playlist, which may be
     * separate objects, then persists it under PLAYLIST_MODE, which getSavedShuffleMode reads
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Entering shuffle mode reorders the list immediately.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service copy is reshuffled only when there is no activity playlist or its tracks
            // differ from the activity's. When both hold the same tracks, the single shuffle above
            // applies.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value straight away.
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode silently; the indicator buttons pass a
        // message to show.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain icon in accentColor. ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the plain icon, both ending in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(com.solrivio.quran.uzbekmp3.R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(com.solrivio.quran.uzbekmp3.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.solrivio.quran.uzbekmp3.R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(com.solrivio.quran.uzbekmp3.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, com.solrivio.quran.uzbekmp3.R.attr.colorPrimary));
                    imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.solrivio.quran.uzbekmp3.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through setRepeatMode, and the playlist field
     * is set directly. The mode is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons use the same click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Dialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows one of play and pause: pause when the flag is true and this playlist is the service's,
     * play otherwise. State handlers pass true for Preparing and Playing and false for Stopped and
     * Paused.
     */
    private void updatePlayPauseButtons(boolean buffering) {
        boolean isPlaying = buffering && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.solrivio.quran.uzbekmp3.R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.solrivio.quran.uzbekmp3.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null url that differs from the last stream whose info came back empty. For
     * example, after an empty result for url A, A gives false and B gives true, so only A's lookup
     * is skipped.
     */
    private boolean isNewBadHtml(String html) {
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * First step of the ringtone flow when the app may not write system settings. It explains why,
     * then opens the system screen with request code 50, and onActivityResult continues from
     * there.
     */
    private void requestSettingsPermission(int requestCode, int view) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = view;

        String message = getString(com.solrivio.quran.uzbekmp3.R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.solrivio.quran.uzbekmp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    // Points the service at the freshly loaded playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing until both the service and a loaded list exist. When the service has a
        // playlist, it is compared first with the activity's current one and then with the loaded
        // one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service holds a playlist that is neither equal to this activity's nor
                // matching the loaded one, it is playing some other list, and the service is left
                // untouched.
                if (!servicePlaylist.isEqual(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // Finds the current track in the loaded list. The service index is trusted if
                    // it still points at the service's current item; otherwise the item is
                    // searched for, first as an item and then by url. For example, a current item
                    // that moved from index 3 to 5 is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the loaded list, including -1, leaves the loaded list's
                    // current index as it was.
                    if (loadedPlaylist.hasIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the live playback state over, so rows are marked with the service's real
                // state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or had one equal to or matching the loaded
            // list; the loaded list replaces it with the start position reset to 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so quick successive mode changes replace the shown text instead of
     * queueing several toasts.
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
     * A swatch of -1 means no toolbar color is known. normalColor then comes from the toolbar
     * theme's text color, or keeps its previous value if the theme attribute is unset.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.resolveThemeRes(this, com.solrivio.quran.uzbekmp3.R.attr.toolbar_theme);
            if (theme != 0) {
                int normalTextColor = ThemeUtils.colorOf(ThemeUtils.themedContext(this, theme));
                normalColor = normalTextColor;
            }
        } else {
            normalColor = swatchColor;
        }

        // accentColor starts equal to normalColor and is replaced by a tinted variant of it when
        // the toolbar theme resolves.
        accentColor = normalColor;
        int theme = ThemeUtils.resolveThemeRes(this, com.solrivio.quran.uzbekmp3.R.attr.toolbar_theme);
        if (theme != 0) {
            int accentTextColor = ThemeUtils.tinted(ThemeUtils.themedContext(this, theme), normalColor);
            accentColor = accentTextColor;
        }

        // Play, pause, prev, next, the title and both times take normalColor. Shuffle and repeat
        // take accentColor, which the indicator updates then adjust per mode.
        ImageView play = (ImageView) findViewById(com.solrivio.quran.uzbekmp3.R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(com.solrivio.quran.uzbekmp3.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(com.solrivio.quran.uzbekmp3.R.id.track_title);
        if (title != null) {
            title.setTextColor(normalColor);
        }

        TextView currentTime = (TextView) findViewById(com.solrivio.quran.uzbekmp3.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }

        ImageView prev = (ImageView) findViewById(com.solrivio.quran.uzbekmp3.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(com.solrivio.quran.uzbekmp3.R.id.next);
        if (next != null) {
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(com.solrivio.quran.uzbekmp3.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(com.solrivio.quran.uzbekmp3.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(com.solrivio.quran.uzbekmp3.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    /**
     * itemID is a playlist index. The checks run in order: storage mounted, playlist present,
     * index valid, item not live, and telephony present when a ringtone is asked for. An item that
     * passes them all is handed with its folder and type to SetRingtoneService, and any failure is
     * shown as a long toast.
     */
    private void setRingtoneFromItem(int itemID, int type) {
        if (isExternalStorageMounted()) {
            String errorMessage = null;
            AudioItem item = null;
            if (playlist != null) {
                boolean ok = playlist.hasIndex(itemID);
                item = ok ? playlist.getItem(itemID) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        errorMessage = getString(com.solrivio.quran.uzbekmp3.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                    } else {
                        boolean isPhone = hasTelephony();
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only ringtones need it.
                        if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            errorMessage = getString(com.solrivio.quran.uzbekmp3.R.string.unable_to_set_ringtone_on_wifi);
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }

                    }

                } else {
                    errorMessage = getString(com.solrivio.quran.uzbekmp3.R.string.error_could_not_get_selected_item);
                }

            } else {
                errorMessage = getString(com.solrivio.quran.uzbekmp3.R.string.error_no_playlist);
            }

            if (errorMessage != null) {
                Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }

        } else {
            String errorMessage = getString(com.solrivio.quran.uzbekmp3.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.solrivio.quran.uzbekmp3.R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index, then asks the service to play that index with an
     * explicit intent. Nothing is sent when the adapter has no item there or the service is not
     * connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is set in onCreate, before any path that reaches here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play action is delivered through startService, with the row index in
            // TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look up the title view again.
            titleView = null;

            // If not yet bound, binds with the same intent so that onServiceConnected refreshes
            // the controls; otherwise the seek bar is refreshed directly.
            if (!serviceBound) {
                int flags = Context.BIND_AUTO_CREATE;
                Intent bindIntent = intent;

                serviceBinding = true;

                bindService(bindIntent, audioServiceConnection, flags);
            } else {
                updateSeekBarState();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.solrivio.quran.uzbekmp3.R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Asks PlaylistManager to build the full playlist from the four resource arrays and save it
     * afterwards. A playlist carrying the id, type and current modes is registered first through
     * setCurrentPlaylist, and PLAYLIST_EXPANDED later arrives in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1591392122_045dbc3548_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audioplayer_1591392122_045dbc3548/playlist_16";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.source = getClass().getName();
        Audioplayer_1591392122_045dbc3548_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", com.solrivio.quran.uzbekmp3.R.array.Audioplayer_1591392122_045dbc3548_track_files);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", com.solrivio.quran.uzbekmp3.R.array.Audioplayer_1591392122_045dbc3548_track_titles);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.solrivio.quran.uzbekmp3.R.array.Audioplayer_1591392122_045dbc3548_track_descriptions);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.solrivio.quran.uzbekmp3.R.array.Audioplayer_1591392122_045dbc3548_track_types);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392122_045dbc3548_playlist.json");
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The busy indicator runs until PLAYLIST_EXPANDED, or an ERROR with status
        // ERROR_EXPANDING, stops it.
        startRefreshAnimation();
    }

    /**
     * Binds playlist to the list, creating the adapter on first use, restores the saved scroll
     * position, then handles any pending auto-play. Auto-play starts a track only when the service
     * is stopped, or paused on a different playlist, so a running track is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.solrivio.quran.uzbekmp3.R.layout.audio_list_row_audioplayer_1591392122_045dbc3548));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingSamePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused while on another
                // playlist. Paused on the same playlist does not restart.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || audioService.isPaused() && !isPlayingSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The launch request is used up even when playback was not started, so it is not
                // retried later.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped || audioService.isPaused() && !isPlayingSamePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Mode preferences live in this named file, separate from the per-activity getPreferences file
     * that holds the scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.solrivio.quran.uzbekmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the saved preference, then the activity playlist, then the service, then OFF.
     * getSavedRepeatMode already defaults to OFF, so the later branches matter only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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
     * Same fallback order as getRepeatMode, ending in SEQUENTIAL when nothing else is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    /**
     * A missing key yields OFF; a stored name that is not a RepeatMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getAudioPreferences();
        return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getAudioPreferences();
        return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the first fully visible row saved by saveListPosition; the default of 0 scrolls to the
     * top.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible (-1), along with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * Zeroes the bar and the current-time label after a stop; the total time stays as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.solrivio.quran.uzbekmp3.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the blink on pause; resetTitleBlink is its counterpart.
     */
    private void startTitleBlink() {
        if (titleBlinkTimer != null) {
            titleBlinkTimer.start();
        }
    }

    /**
     * Called after a new playlist arrives, so the icons reflect the effective modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(com.solrivio.quran.uzbekmp3.R.string.Audioplayer_1591392122_045dbc3548_activity_title);
        return title;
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
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return helper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(com.solrivio.quran.uzbekmp3.R.array.activity_000_classes);
    }

    /**
     * A swatch of -1 keeps the controls bar background. textColor goes to applyThemeColors, where
     * -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(com.solrivio.quran.uzbekmp3.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(com.solrivio.quran.uzbekmp3.R.layout.audio_main);
    }

    /**
     * The order matters: the controls stub is inflated before any button lookup, the recycler and
     * layout manager exist before refreshList can run, and colors are applied last, once every
     * view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.solrivio.quran.uzbekmp3.R.string.Audioplayer_1591392122_045dbc3548_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID, the inflated root keeps
        // the id from its own layout.
        ViewStub controls = (ViewStub) findViewById(com.solrivio.quran.uzbekmp3.R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(com.solrivio.quran.uzbekmp3.R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.solrivio.quran.uzbekmp3.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.solrivio.quran.uzbekmp3.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.solrivio.quran.uzbekmp3.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(com.solrivio.quran.uzbekmp3.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(com.solrivio.quran.uzbekmp3.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(com.solrivio.quran.uzbekmp3.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(com.solrivio.quran.uzbekmp3.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag shadows the field and also turns true when a fetch was in progress,
        // without changing the field. Both take part in the max-age choice below.
        boolean showingTrackInfo;
        if (sourceId == -1) {
            sourceId = AppInfo.appTheme(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // An item still being looked up when the activity was destroyed counts as showing
            // track info.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title right away. The view may not be found yet, but statusText keeps
            // the text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            showingTrackInfo = false;
        }

        Intent startIntent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If PlaylistManager is idle, this either starts a load of the saved expanded playlist or
        // builds the list directly from resources. If it is busy, the activity waits for its
        // broadcast and shows the busy indicator while expanding.
        if (!Audioplayer_1591392122_045dbc3548_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, com.solrivio.quran.uzbekmp3.R.array.Audioplayer_1591392122_045dbc3548_track_types, com.solrivio.quran.uzbekmp3.R.array.Audioplayer_1591392122_045dbc3548_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // a cached playlist of up to one day is accepted unless track info is being shown
                long maxAgeMillis = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;

                startPlaylistLoad(maxAgeMillis);

            } else {
                // Tracks that need no expansion are built synchronously from the four resource
                // arrays, using the saved modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audioplayer_1591392122_045dbc3548/playlist_16";
                builder = builder.withResources(this, com.solrivio.quran.uzbekmp3.R.array.Audioplayer_1591392122_045dbc3548_track_files, com.solrivio.quran.uzbekmp3.R.array.Audioplayer_1591392122_045dbc3548_track_titles, com.solrivio.quran.uzbekmp3.R.array.Audioplayer_1591392122_045dbc3548_track_descriptions, com.solrivio.quran.uzbekmp3.R.array.Audioplayer_1591392122_045dbc3548_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.source = getClass().getName();
                Playlist playlist = builder.build();
                this.playlist = playlist;

                refreshList();
            }

        } else {
            // Only a fresh start recomputes these flags; after recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                boolean loadingPlaylist = Playlist.needsExpansion(this, com.solrivio.quran.uzbekmp3.R.array.Audioplayer_1591392122_045dbc3548_track_types, com.solrivio.quran.uzbekmp3.R.array.Audioplayer_1591392122_045dbc3548_track_files);
                playlistExpandable = loadingPlaylist;
                needRefresh = loadingPlaylist;
            }
            boolean expandingPlaylist = Audioplayer_1591392122_045dbc3548_PlaylistManager.isExpanding(this);
            if (expandingPlaylist) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(com.solrivio.quran.uzbekmp3.R.id.contentAdLayout);
        AdHelper.show(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }

        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Play, pause and stop go to the service as intents. Prev and next go to the service only
     * while it plays this playlist; otherwise they just move the playlist's current index and
     * redraw the list. The shuffle and repeat buttons cycle the modes and show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == com.solrivio.quran.uzbekmp3.R.id.play) {
                // Without a connected service, tapping play does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }

            } else if (viewId == com.solrivio.quran.uzbekmp3.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (viewId == com.solrivio.quran.uzbekmp3.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (viewId == com.solrivio.quran.uzbekmp3.R.id.prev) {
                // isPlayingCurrentPlaylist is false when the service is null, so the service calls
                // in this branch run only with a connected service.
                boolean isPlayingSamePlaylist = isPlayingCurrentPlaylist();
                if (isPlayingSamePlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast toast = Toast.makeText(this, com.solrivio.quran.uzbekmp3.R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

            } else if (viewId == com.solrivio.quran.uzbekmp3.R.id.next) {
                boolean isPlayingSamePlaylist = isPlayingCurrentPlaylist();
                if (isPlayingSamePlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast toast = Toast.makeText(this, com.solrivio.quran.uzbekmp3.R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

            } else if (viewId == com.solrivio.quran.uzbekmp3.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode rather
                // than the icon.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.solrivio.quran.uzbekmp3.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.solrivio.quran.uzbekmp3.R.string.audio_shuffle_is_off));
                }

            } else if (viewId == com.solrivio.quran.uzbekmp3.R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
                // its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.RepeatMode newRepeatMode;
                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newRepeatMode, getString(com.solrivio.quran.uzbekmp3.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newRepeatMode, getString(com.solrivio.quran.uzbekmp3.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newRepeatMode, getString(com.solrivio.quran.uzbekmp3.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so no play request is sent for them.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Item ids carry the row position and group ids carry the action, and
        // onContextItemSelected reads both back. A position outside the playlist produces an empty
        // menu.
        if (playlist != null) {
            if (playlist.hasIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, com.solrivio.quran.uzbekmp3.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.solrivio.quran.uzbekmp3.R.string.audio_context_menu_title);
                }

                // A ringtone entry also needs telephony, matching the check in
                // setRingtoneFromItem.
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, com.solrivio.quran.uzbekmp3.R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed) {
                    menu.add(2, position, 0, com.solrivio.quran.uzbekmp3.R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, position, 0, com.solrivio.quran.uzbekmp3.R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, position, 0, com.solrivio.quran.uzbekmp3.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.solrivio.quran.uzbekmp3.R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(com.solrivio.quran.uzbekmp3.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.solrivio.quran.uzbekmp3.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removing share when it is hidden keeps the item out of the overflow as well.
            menu.removeItem(com.solrivio.quran.uzbekmp3.R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(com.solrivio.quran.uzbekmp3.R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.solrivio.quran.uzbekmp3.R.id.refresh);
        }

        boolean showOverflowIcon = false;
        return super.onCreateOptionsMenu(inflater, menu, showOverflowIcon);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(com.solrivio.quran.uzbekmp3.R.id.shuffle_mode);
        SubMenu submenu = item != null ? item.getSubMenu() : null;
        if (submenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? com.solrivio.quran.uzbekmp3.R.id.shuffle_mode_off : com.solrivio.quran.uzbekmp3.R.id.shuffle_mode_on);
            if (item != null) {
                boolean checked = true;
                item.setChecked(checked);
            }
        }

        item = menu.findItem(com.solrivio.quran.uzbekmp3.R.id.repeat_mode);
        submenu = item != null ? item.getSubMenu() : null;
        if (submenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int checkedId = com.solrivio.quran.uzbekmp3.R.id.repeat_mode_off;
            switch (mode) {
                case ONE_TRACK:
                    checkedId = com.solrivio.quran.uzbekmp3.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = com.solrivio.quran.uzbekmp3.R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            item = submenu.findItem(checkedId);
            if (item != null) {
                boolean checked = true;
                item.setChecked(checked);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case com.solrivio.quran.uzbekmp3.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.solrivio.quran.uzbekmp3.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.solrivio.quran.uzbekmp3.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case com.solrivio.quran.uzbekmp3.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case com.solrivio.quran.uzbekmp3.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case com.solrivio.quran.uzbekmp3.R.id.refresh:
                // Saves the scroll position first, because the expanded playlist is put back into
                // the list and refreshList restores that position.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case com.solrivio.quran.uzbekmp3.R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, com.solrivio.quran.uzbekmp3.R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            case com.solrivio.quran.uzbekmp3.R.id.share: {
                // Builds the share text from the service's current track when it has one,
                // otherwise from the playlist's current item, and falls back to a message naming
                // the app.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // The no_track placeholder is not used as a title to share.
                    if (title != null && title.length() > 0 && !title.equals(getString(com.solrivio.quran.uzbekmp3.R.string.no_track))) {
                        text = getString(com.solrivio.quran.uzbekmp3.R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    // Named items add their url after the title, separated by one space.
                    boolean hasStationUri = item2 != null && item2.isNamed();

                    if (hasStationUri) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(com.solrivio.quran.uzbekmp3.R.string.listening_to, AppInfo.appTitle(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case com.solrivio.quran.uzbekmp3.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int type = item.getGroupId();
            switch (type) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Ringtone flow: settings write access first, then storage permission, then
                // SetRingtoneService. Groups 2 and 3 follow the same path with their own codes.
                case 1: // set as ringtone
                    if (ringtoneAllowed) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestStoragePermissionAndSet(1, itemIndex);
                        } else {
                            requestSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2: // set as notification sound
                    if (notificationAllowed) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestStoragePermissionAndSet(2, itemIndex);
                        } else {
                            requestSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3: // set as alarm sound
                    if (alarmAllowed) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestStoragePermissionAndSet(3, itemIndex);
                        } else {
                            requestSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemIndex);
                            if (item2 != null) {
                                String text = buildNowPlayingText(item2);
                                if (text.length() == 0) {
                                    text = getString(com.solrivio.quran.uzbekmp3.R.string.listening_to, AppInfo.appTitle(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast toast = Toast.makeText(this, com.solrivio.quran.uzbekmp3.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, com.solrivio.quran.uzbekmp3.R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11: // download, then play
                    // Builds a play intent for this row and wraps it in a PendingIntent, together
                    // with a PendingIntent that reloads the playlist file, and hands both to the
                    // download so it can start playback later.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        // Only cacheable, non-live items can be downloaded.
                        if (item2 != null && item2.isCacheable() && !item2.source.isLive()) {
                            // Each PendingIntent gets its own code from RequestCodes.next, so the
                            // two do not overwrite each other.
                            int requestCode = RequestCodes.next();

                            Playlist playlistCopy = playlist;
                            String title = item2.title;

                            Intent playIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null) {
                                playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", playlistCopy.id);
                            }
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591392122_045dbc3548_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", title);
                            }

                            Intent loadIntent = Audioplayer_1591392122_045dbc3548_PlaylistManager.createLoadIntent(this, "Audioplayer_1591392122_045dbc3548_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // download is requested by intent with the autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item2.url, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", item2.url);
                                    downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this, com.solrivio.quran.uzbekmp3.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                case 12: // download
                    // Plain download without autoplay, sent by intent when the cache service is
                    // not bound.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null && item2.isCacheable() && !item2.source.isLive()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", item2.url);
                                downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(item2.url);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it this selection does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.url);
                        }
                    }
                    break;
                case 14:
                case 15: // play
                    playTrackAt(itemIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the service is on this playlist and the row is
                    // playable; auto-play is turned off first.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // play from the start
                    // Resets the row's saved progress to zero, and when the service plays this
                    // playlist it also seeks to 0. The list redraws only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUrl(itemIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(itemIndex), 0);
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
                case 19: // delete download
                    // Deletes the downloaded file for the row, by direct call when the cache
                    // service is bound and by intent otherwise.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemIndex);
                        if (item2 != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", item2.url);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFile(item2.url);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // Dialog 2 shows the track info, dialog 3 the progress while it is fetched
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused. removeDialog(3) discards the
        // progress dialog, so the next showDialog(3) creates it again and onPrepareDialog starts a
        // new fetch.
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                boolean indeterminate = true;
                String message = getString(com.solrivio.quran.uzbekmp3.R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(indeterminate);
                // Backing out of the progress dialog cancels the running fetch and forgets the
                // item.
                progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = inflater.inflate(com.solrivio.quran.uzbekmp3.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(com.solrivio.quran.uzbekmp3.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so later recreation does not
                                // treat the dialog as open.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Case 3 starts a fetch suited to the item each time the progress dialog is shown: stream
        // info for live items, or tag reading from an asset descriptor or from the url. Case 2
        // fills the info view from the trackInfo fields.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        boolean html7Info = isNewBadHtml(item.url);
                        if (html7Info) {
                            pendingItem = item;

                            StreamInfoTask.DownloadCallback listener = new StreamInfoTask.DownloadCallback() {

                                @Override
                                public void onInfo(ShoutcastInfo result) {
                                    // An empty result records the url so a later request for it
                                    // skips the network; any data clears the record.
                                    if (result != null && result != ShoutcastInfo.none()) {
                                        lastBadHtml = null;
                                    } else {
                                        lastBadHtml = item.url;
                                    }

                                    Audioplayer_1591392122_045dbc3548.this.showTrackInfo(item, result, null);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        } else {
                            // A stream already known to return nothing shows the dialog at once,
                            // with just the title.
                            ShoutcastInfo result = ShoutcastInfo.none();
                            showTrackInfo(item, result, null);
                        }

                    } else {
                        pendingItem = item;
                        final AudioItem finalItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // File tracks have no stream data, so ShoutcastInfo.none() leaves
                                // that section empty.
                                ShoutcastInfo mpiResult = ShoutcastInfo.none();
                                showTrackInfo(finalItem, mpiResult, result);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String filePath = item.url;
                                // Assets sit under the playlist's folder when it has one. For
                                // example, folder "audio" and url "a.mp3" open "audio/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null, null);
                                        }
                                    });
                                }
                            }

                        } else {
                            FileInfoTask metadataTask = new FileInfoTask(listener);
                            infoTask = metadataTask;
                            String metadataUri = item.url;
                            metadataTask.execute(new String[]{metadataUri});
                        }
                    }

                } else {
                    // Nothing to fetch: the progress dialog is removed on a later pass of the
                    // handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            case 2:
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider and text only when its field is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title_text = (TextView) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.title_text);
                    if (title_text != null) {
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.solrivio.quran.uzbekmp3.R.string.track_has_no_title));
                        title_text.setText(titleText);
                    }

                    View heading = (View) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.artist_heading);
                    View line = (View) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                    heading = (View) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.album_heading);
                    line = (View) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    heading = (View) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.year_heading);
                    line = (View) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                    heading = (View) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.shoutcast_heading);
                    line = (View) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    heading = (View) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.description_heading);
                    line = (View) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                // The scroll is posted so it runs after the new text is laid out,
                                // when the full scroll range exists.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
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
    }

    @Override
    public void onStart() {
        super.onStart();

        PlayerType mode = PodcastPreferences.getPlayerType(this);
        streamMode = mode;

        // serviceBinding prevents a second bind while the first one is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

            int flags = Context.BIND_AUTO_CREATE;
            Intent bindIntent = startIntent;
            bindService(bindIntent, audioServiceConnection, flags);
        }

        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // registration is paired with one unregistration.
        if (audioServiceReceiver == null) {
            String action;
            IntentFilter intentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");

            action = "com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
            intentFilter.addAction(action);

            action = "com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED";
            intentFilter.addAction(action);

            action = "com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED";
            intentFilter.addAction(action);

            action = "com.solrivio.quran.uzbekmp3.broadcast.ERROR";
            intentFilter.addAction(action);

            // Once the filter lists a category, a broadcast matches only if every category it
            // carries is in the filter; broadcasts with no categories still match.
            String category = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(category);

            AudioServiceReceiver broadcastReceiver = new AudioServiceReceiver();
            audioServiceReceiver = broadcastReceiver;

            if (broadcastReceiver != null) {
                localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            String action;
            IntentFilter intentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");

            action = "com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR";
            intentFilter.addAction(action);

            String category = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(category);

            SetRingtoneReceiver broadcastReceiver = new SetRingtoneReceiver();
            setRingtoneReceiver = broadcastReceiver;

            if (broadcastReceiver != null) {
                localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            String action;
            IntentFilter intentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            action = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            intentFilter.addAction(action);
            action = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.broadcast.PLAYLIST_SAVED";
            intentFilter.addAction(action);
            action = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            intentFilter.addAction(action);
            action = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.broadcast.ERROR";
            intentFilter.addAction(action);
            String category = Intent.CATEGORY_DEFAULT;
            intentFilter.addCategory(category);

            PlaylistManagerReceiver broadcastReceiver = new PlaylistManagerReceiver();
            playlistManagerReceiver = broadcastReceiver;

            if (broadcastReceiver != null) {
                localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
            }
        }

        // Runs before the connection arrives. audioService is not cleared in onStop, so this may
        // show the earlier service's state; otherwise it resets the controls to idle.
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1591392122_045dbc3548_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped, so the lookups start fresh after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(com.solrivio.quran.uzbekmp3.R.id.scrollview);
            if (scroll != null) {
                int scrollY = scroll.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position on every pause, so refreshList can restore it after a reload.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        boolean value = true;
        // Marks that a configuration change is retaining the instance; onPause resets the flag.
        retainingInstance = value;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Looks up the ad container again and passes it to AdHelper.show when a delayed ad load
        // fires.
        LinearLayout adLayout = (LinearLayout) findViewById(com.solrivio.quran.uzbekmp3.R.id.contentAdLayout);
        AdHelper.show(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, an EXPANDED status re-runs the expansion and a SAVED status
        // reloads the saved file, accepting one up to 86400000 ms (24 × 60 × 60 × 1000, one day)
        // old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1591392122_045dbc3548_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // Cancels the info fetch and drops the pending item and service reference as the activity
        // goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the system screen opened by requestSettingsPermission. Access is
        // rechecked there; if granted and a request is pending, the flow moves on to the storage
        // permission step, and otherwise the request is dropped.
        switch (requestCode) {
            case 50: // returned from the write settings screen
                boolean ok2 = canWriteSettings();
                if (ok2) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPlayingCurrentPlaylist() {
        // False when either the service or the playlist is missing; otherwise the service playlist
        // must match this one.
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.matches(servicePlaylist);
        }

        return result;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) no runtime grant is needed to write system settings, so the
        // result is true.
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = this;
            ok = Settings.System.canWrite(context);
        }

        return ok;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE means the
        // device has no telephony.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state; read-only or removed storage gives false.
        String external = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(external);
        return result;
    }

    /**
     * Expands the refresh item's action view as a busy indicator; without the menu,
     * progressWhenReady holds the request until the menu is built.
     */
    private void startRefreshAnimation() {
        boolean newRefresh;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            newRefresh = false;
        } else {
            // the menu is not ready yet; start once it is created
            newRefresh = true;
        }
        progressWhenReady = newRefresh;
    }

    /**
     * Collapses the indicator and clears any deferred start, so a menu built later does not start
     * it again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shows the service's track only while the service plays this playlist: the maximum, position,
     * times and title come from the service, and polling starts while it plays. Otherwise the bar
     * is disabled and zeroed, play is shown, the times read 0:00, and the title reads no_track.
     */
    private void updateSeekBarState() {
        // Looked up on every call, because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(com.solrivio.quran.uzbekmp3.R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingSamePlaylist = audioService != null && isPlayingCurrentPlaylist();
            if (isPlayingSamePlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Keeps a title already set from a broadcast, unless there is none or it is
                    // the placeholder.
                    if (titleView == null || statusText == null || statusText.equals(getString(com.solrivio.quran.uzbekmp3.R.string.no_track))) {
                        String trackTitle = audioService.getCurrentTitle();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getProgress();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    // -1 means no known duration, shown as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is playing. Progress uses the
                // same scale as getProgress and getDuration, which set the bar's position and
                // maximum.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    // SeekBar.OnSeekBarChangeListener
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isPlayingSamePlaylist = isPlayingCurrentPlaylist();
                            if (isPlayingSamePlaylist) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    // SeekBar.OnSeekBarChangeListener
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // SeekBar.OnSeekBarChangeListener
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                // updatePlayPauseButtons also rechecks that this playlist is the service's.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(com.solrivio.quran.uzbekmp3.R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers the current playlist with setCurrentPlaylist before starting the SAVE action, so
     * the manager has the list when the intent arrives; PLAYLIST_SAVED is the reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.action.SAVE", null, this, Audioplayer_1591392122_045dbc3548_PlaylistManager.class);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392122_045dbc3548_playlist.json");
        Audioplayer_1591392122_045dbc3548_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Formats an item as its title, followed by whichever of artist, album and year exist in
     * parentheses. For example, "Song", "A", no album, "1999" gives "Song (A, 1999)", and album
     * "B" alone gives "Song (B)". Without a title the url is used; named items append their url.
     * The result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        String title;
        if (item != null && (title = item.title) != null && title.length() > 0) {
            String artist = item.artist,
                    album = item.album,
                    year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0,
                    hasAlbum = album != null && album.length() > 0,
                    hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                text += title + " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                }
                text += ")";
            } else {
                text += title;
            }

            if (item.isNamed()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.url;
            }

        } else {
            String uri = item != null ? item.url : null;
            if (uri != null && uri.length() > 0) {
                text = item.url;
            }
        }

        return getString(com.solrivio.quran.uzbekmp3.R.string.listening_to, text);
    }

    /**
     * Acts only once the current-time view has been looked up. It stops the blink and leaves the
     * view visible.
     */
    private void resetTitleBlink() {
        boolean ok = titleBlinkTimer != null;
        if (ok && currentTimeView != null) {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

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
     * Handles PlaylistManager results: LOADED and EXPANDED replace the playlist, NOT_LOADED starts
     * an expansion, and an ERROR with status ERROR_EXPANDING stops the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSavedPlaylist = true;
                // isSavedPlaylist stays true when the service is connected and either has no
                // playlist or has one matching the old activity playlist; in that case the new
                // list is pushed to the service below. && binds before ||.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isSavedPlaylist = false;
                }
                // The modes are read before the swap, so the saved preferences, rather than the
                // modes stored with the loaded list, apply to it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1591392122_045dbc3548_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // Writes the loaded list back through PlaylistManager.
                    savePlaylist();

                    if (isSavedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarState();
                    // A paused track of this playlist resumes the blinking after the list is
                    // reloaded.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }

            if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSavedPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isSavedPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1591392122_045dbc3548_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (isSavedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The busy indicator stops even when no playlist came back.
                stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts enter this block. A STATUS value that is not a PlaylistStatus
            // name makes valueOf throw.
            if (!"com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays a different playlist. STATE_CHANGED updates
     * the buttons, title, seek bar and blink and then redraws the rows; POSITION_CHANGED moves the
     * bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlayingSamePlaylist = isPlayingCurrentPlaylist();
            if (!isPlayingSamePlaylist) {
                return;
            }

            if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
                intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                boolean buffering;
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getCurrentTitle();
                            setTrackTitle(text);
                        }

                        // Preparing counts as active, so pause is shown while buffering, and the
                        // title comes from the service.
                        buffering = true;
                        updatePlayPauseButtons(buffering);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();

                        buffering = false;
                        updatePlayPauseButtons(buffering);
                        resetTitleBlink();

                        // Clears a real title on stop but leaves the no_track placeholder in
                        // place.
                        if (statusText != null && !statusText.equals(getString(com.solrivio.quran.uzbekmp3.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBarState();
                        buffering = true;
                        updatePlayPauseButtons(buffering);
                        resetTitleBlink();
                        break;
                    case Paused:
                        // Paused keeps the position and starts the blinking time.
                        buffering = false;
                        updatePlayPauseButtons(buffering);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows redraw on every state change, so the adapter can mark the current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        String timeText = TimeFormatter.format(position);
                        setCurrentTimeText(timeText);
                    }

                } else {
                    if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");

                        // Empty text shows no_track. Non-empty text is blanked when the service is
                        // stopped and a real title is already shown.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(com.solrivio.quran.uzbekmp3.R.string.no_track);
                        } else {
                            if (audioService != null) {
                                AudioService.PlaybackState state = audioService.getPlaybackState();
                                if (state == AudioService.PlaybackState.Stopped) {
                                    if (statusText != null && !statusText.equals(getString(com.solrivio.quran.uzbekmp3.R.string.no_track))) {
                                        nowPlayingText = "";
                                    }
                                }
                            }
                        }

                        setTrackTitle(nowPlayingText);

                    } else if ("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action)) {
                        // The local variable shadows the statusText field; setTrackTitle still
                        // stores the error text in the field.
                        String statusText = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");
                        if (statusText != null) {
                            setTrackTitle(statusText);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the host playlist in the background and brings each cached entry's flags in line with
     * the files on disk, the cache policy and what the service plays now. It returns whether
     * anything changed, so onPostExecute can redraw the list, and checks isCancelled between items
     * so a cancel from onStop ends the walk early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1591392122_045dbc3548 host;

        // AsyncTask
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist hostPlaylist = host.playlist;
            boolean changed = false;

            if (hostPlaylist != null && host.audioCacheService != null) {
                // Policy switches: whether finished downloads are kept, and whether queued items
                // may download in the background.
                boolean keepDownloadedFiles = CachePolicy.keepDownloaded();
                boolean allowBackgroundDownloads = CachePolicy.downloadQueued();

                if (host.audioService != null) {
                    boolean isPlayingSamePlaylist = host.playlist.matches(host.audioService.getPlaylist());
                    // With another playlist playing, current is AudioItem.empty(). isCurrent
                    // matters only together with isPlayingSamePlaylist below.
                    AudioItem current = isPlayingSamePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    changed = false;
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem stationItem = host.playlist.getItem(index);
                        if (stationItem != null) {
                            String uri = stationItem.url;
                            boolean isCurrent = stationItem.isSame(current);
                            if (host.audioCacheService.hasItem(uri)) {
                                CacheItem item = host.audioCacheService.getItem(uri);
                                // A finished entry stays finished only while files are kept and
                                // its file still exists. An unfinished DOWNLOADED entry becomes
                                // finished in that case, and is reset to NONE otherwise.
                                if (item.finished) {
                                    if (!(keepDownloadedFiles && host.isCachedFileAvailable(item.path))) {
                                        host.audioCacheService.setItemFinished(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloadedFiles && host.isCachedFileAvailable(item.path)) {
                                        host.audioCacheService.setItemFinished(uri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // With background downloads allowed, a queued cacheable non-live
                                // item starts downloading. A PLAYING or STREAMING entry that is
                                // not the service's current track is set to STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (allowBackgroundDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (stationItem.isCacheable() && !stationItem.source.isLive()) {
                                        host.audioCacheService.download(stationItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingSamePlaylist || !isCurrent)) {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED when paused. When the service is stopped the
                            // row is skipped.
                            if (isPlayingSamePlaylist && isCurrent) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState serviceState;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        audioCacheService = host.audioCacheService;
                                        serviceState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = host.audioCacheService;
                                        serviceState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = host.audioCacheService;
                                    serviceState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(uri, serviceState);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a service, only the finished and downloaded flags are reconciled;
                    // any other state is skipped and counts as no change.
                    int count = host.playlist.size();
                    changed = false;
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item2 = host.playlist.getItem(index);
                        if (item2 != null) {
                            String uri = item2.url;
                            if (host.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                if (cacheItem.finished) {
                                    if (keepDownloadedFiles && host.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    host.audioCacheService.setItemFinished(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloadedFiles && host.isCachedFileAvailable(cacheItem.path)) {
                                        host.audioCacheService.setItemFinished(uri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }

            } else if (host.playlist != null) {
                AudioCacheService audioCacheService = host.audioCacheService;
            }

            return changed;
        }

        // AsyncTask
        @Override
        protected final void onCancelled() {
        }

        // AsyncTask
        @Override
        protected final void onPostExecute(Object result) {
            // result is the Boolean returned by doInBackground.
            Boolean changed = (Boolean) result;

            // A cancelled task leaves the list alone; otherwise a change redraws every row.
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
