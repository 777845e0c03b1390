/*
 * Runs a track-list screen with transport controls that drives a playback service and an audio
 * cache service and keeps the list, the controls and both services in step. The list is built at
 * once from resource arrays, or a PlaylistManager service is asked to load a saved copy or expand
 * one; the result comes back as a local broadcast that PlaylistManagerReceiver installs, hands to
 * the playback service and shows through the adapter. Playback commands leave as intents to the
 * service, and state comes back through AudioServiceReceiver broadcasts and a once-a-second
 * progress poll. The playlist, the service reference and the autoPlayTrack and expandPending flags
 * are shared by whichever of onServiceConnected and setupAdapter first sees both a list and a
 * service. onStart binds and registers the receivers and onStop undoes both, while repeat and
 * shuffle choices persist in shared preferences.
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
 * One object serves as the button click listener, the row click listener and the row context menu
 * builder, so the adapter and every control call back into the methods below.
 */
public class Audioplayer_1591392152_7ca73144b7 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The repeat and shuffle keys are stored in the PREFS_NAME file through getPrefs, while the
     * list index, player state and current track keys go to the activity's own getPreferences(0)
     * file, so the two groups are read and written in different places.
     */
    private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_START_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Request code for the system write-settings screen; onActivityResult only resumes a pending
     * sound request when it sees this code.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    private static boolean isEnabled = true;
    /**
     * Shared by every instance of this screen and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private Playlist playlist;
    private int accentColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private String statusText;
    /**
     * Both colors are replaced in applyToolbarColors; defaultColor tints the main controls and
     * marks an enabled shuffle or repeat indicator, while iconColor marks an indicator that is
     * off.
     */
    private int defaultColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    private MenuItem refreshItem;
    /**
     * -1 means not yet read; onCreate fills it once from AppInfo.appTheme and the share paths pass
     * it to AppInfo.appTitle for fallback text.
     */
    int googleAccountIndex = -1;
    /**
     * Kept across recreation through the saved state; decides whether onStop saves the list and
     * whether onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    /**
     * Set to false in onCreate, and cleared after a play attempt in onServiceConnected or
     * setupAdapter.
     */
    private boolean expandPending;
    /**
     * Records that the refresh spinner should run while the menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner and clears the flag.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes that
     * item.
     */
    private boolean needRefresh;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, so onStart and playTrack do not bind a second time
     * while the first connection is still pending.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate both the entries offered in onCreateItemContextMenu and the matching cases
     * in onContextItemSelected, so both places stay in agreement.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Hold the action code and the track index while a permission prompt or the settings screen is
     * open; -1 in either means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private CacheConnection cacheEntry;
    private Toast toast = null;
    /**
     * Flipped on each blinker tick to alternate the current time text between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created during field setup on the thread that builds the activity, so runnables posted here
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so the background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause resets it.
     */
    private boolean retainingConfig;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means nothing to start, and it is reset after one use.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    /**
     * Read and written from more than one thread, hence volatile; hasNewBadHtml compares a stream
     * address against it to decide whether stream details are fetched again.
     */
    volatile String lastBadHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These fields carry the track info dialog's text so it can be rebuilt after recreation from
     * the saved state.
     */
    String infoTitle;   // Title for the currently shown track info dialog
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the info dialog, saved in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * True while the info dialog is meant to be shown; the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to reach
     * the text and scroll views.
     */
    View infoDialogView;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * The lookup in flight, if any, so cancelling the progress dialog or destroying the activity
     * can stop it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Item whose details are being fetched; it is parcelled into the saved state so the lookup
     * restarts after recreation.
     */
    AudioItem pendingItem;

    /**
     * Runs when playback is paused and makes the current time text blink; resetStatusBlink stops
     * it and forces the text visible again.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Visibility is set from the flag before the flag is flipped, so with blinkVisible
                // false the first tick hides the text and the next one shows it.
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
     * Polls the playback position once a second and reposts itself only while the service reports
     * playing, so the loop ends by itself on pause or stop until refreshPlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            // getProgress returns -1 when there is no position; the time text then falls back to
            // 0:00.
            int curPos = audioService.getProgress();
            if (curPos != -1) {
                seekBar.setProgress(curPos);
                setCurrentTimeText(TimeFormatter.format(curPos));
            } else {
                seekBar.setProgress(curPos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Posting through the seek bar runs the next tick on the UI thread.
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The binder carries a reference to the service, and the null checks that follow allow
            // for it giving back nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Draws the controls first; the playlist handling below can still change which list is
            // active.
            refreshPlayerUi();
            // A paused session on this list resumes with the blinking time text.
            if ( audioService != null && isPlaylistActive() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                startStatusBlink();
            }
            // The list might be loaded before the service connects
            if (playlist != null && audioService != null) {
                // Retrieve the active playlist from the service
                Playlist p = audioService.getPlaylist();

                // Three outcomes: a service with no tracks receives this list; a service already
                // playing a matching list lends its own instance so both sides share one object; a
                // service busy with another list is left alone.
                if ( p == null || p.size() == 0 ) {
                    // Hand the activity's list to the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(p)) {
                    // Reuse the list the service is already playing
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.setPlaylist(p);
                    }
                }
                // A launch-requested track wins over the pending first-track start, and both are
                // cleared once one of them runs.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandPending = false;
                } else if (expandPending) {
                    playTrack( 0 );
                    expandPending = false;
                }
            }

            // Icons follow the stored preferences through getShuffleMode and getRepeatMode, so
            // they are correct even before any list arrives.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // Both steps run on every connect, so they run again after a reconnect.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile( "audio_cache.dat" );
            audioCacheService.mergeAndDeleteFile( "Audioplayer_1591392152_7ca73144b7_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and the cache entry are cleared here.
            cacheBound = false;
            cacheEntry = null;
        }
    };

    /**
     * Builds the share text for one item as title, then album, artist and year in parentheses,
     * then the address for named items. For example, title Fatiha, album A and year 2001 with no
     * artist gives "Fatiha (A, 2001)". An item without a title falls back to its address, and a
     * null item gives an empty insert.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if ( item != null ) {
            String trackTitle = item.title;
            if ( trackTitle != null && trackTitle.length() > 0 ) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // The separator is added only between parts that exist, so missing fields leave no
                // stray commas.
                if ( hasAlbum || hasArtist || hasYear ) {
                    trackTitle += " (";
                    if ( hasAlbum ) {
                        trackTitle += trackAlbum;
                        if ( hasArtist ) {
                            trackTitle += ", " + trackArtist;
                        }
                        if ( hasYear ) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if ( hasArtist ) {
                        trackTitle += trackArtist;
                        if ( hasYear ) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if ( hasYear ) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                // Named items also show their address after the text.
                if ( item.isNamed() ) {
                    if (trackTitle.length() > 0) {
                        // We have a title and a URI
                        trackTitle = trackTitle + ' ' + item.url;
                    } else {
                        // We only have a URI
                        trackTitle = item.url;
                    }
                }
                nowPlayingText = trackTitle;
            } else {
                String uri = item.url;
                if ( uri != null && uri.length() > 0 ) {
                    nowPlayingText = item.url;
                }
            }
        }
        // The text is always wrapped in the listening_to format string, including when it is
        // empty.
        return getString( R.string.listening_to, nowPlayingText );
    }

    /**
     * Starts setting a track as a phone sound. The action code (1 ringtone, 2 notification, 3
     * alarm, following the context menu groups) doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound was asked for. Without storage permission
     * the method returns after asking, and the sound is set later from the pending fields.
     */
    private void requestRingtonePermission(int action, int trackIndex) {
        pendingRequestCode = action;
        pendingRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform advises showing a reason first, a confirm dialog runs before the
            // system prompt, and only the positive button goes on to request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions( Audioplayer_1591392152_7ca73144b7.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Declining or dismissing forgets the pending request, so a
                                    // later grant does nothing.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audioplayer_1591392152_7ca73144b7.this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        action);
            }
            return;
        }
        // Action 3 becomes sound type 4, the alarm type in getSoundTypeName; passing 3 there would
        // throw.
        switch (action) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        // The pending fields are cleared once the sound has been handled directly.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    // Called when deciding whether to expand the list or load a saved list.
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1591392152_7ca73144b7_PlaylistManager.class);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591392152_7ca73144b7_playlist.json");
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a lookup's result, clears the task and pending item, then posts to the UI handler
     * to fill the info fields and show the dialog. The post keeps the dialog calls on the UI
     * thread whichever thread delivered the result.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo, final TrackInfo tags) {
        infoLoadTask = null;
        pendingItem = null;
        final AudioItem itemFinal = item;
        final ShoutcastInfo shoutcastFinal = shoutcastInfo;

        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Removes the progress dialog before the result dialog is shown, so the two never
                // overlap.
                removeDialog( DIALOG_ID_GETTING_TRACK_INFO );
                // ShoutcastInfo.none() is compared by identity. Only that shared instance, or
                // null, counts as having no stream details.
                if (shoutcastFinal == null || shoutcastFinal == ShoutcastInfo.none()) {
                    infoTitle = itemFinal.title;
                    infoShoutcast = "";
                } else {
                    String newline = System.getProperty("line.separator");
                    // With a stream description, the title becomes title, a blank line, then the
                    // description; the stream block lists online state, current and total
                    // listeners, peak, maximum and bitrate, one per line.
                    infoTitle = shoutcastFinal.getDescription().length() > 0 ?
                            itemFinal.title + newline + newline + shoutcastFinal.getDescription() :
                            itemFinal.title;
                    infoShoutcast =
                            getString(shoutcastFinal.onlineStatus != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                                    newline +
                                    getString(R.string.metadata_current_listeners,
                                            shoutcastFinal.currentListeners, shoutcastFinal.totalListeners) +
                                    newline +
                                    getString(R.string.metadata_peak_listeners, shoutcastFinal.peakListeners) +
                                    newline +
                                    getString(R.string.metadata_max_listeners, shoutcastFinal.maxListeners) +
                                    newline +
                                    getString(R.string.metadata_bitrate, shoutcastFinal.bitrate);
                }
                // Live streams pass null tags, leaving artist, album and year empty, so
                // onPrepareDialog hides those rows.
                infoArtist = tags != null ? tags.artist : "";
                infoAlbum = tags != null ? tags.album : "";
                infoYear = tags != null ? tags.year : "";
                infoDescription = itemFinal.description;
                // A new dialog starts at the top; only restored state carries an older offset.
                infoScrollY = 0;

                showingTrackInfo = true;
                // showDialog creates the dialog on first use and always runs onPrepareDialog,
                // which copies these fields into the views.
                showDialog(DIALOG_ID_TRACK_INFO);
                hasNewBadHtml(itemFinal.url);
            }
        });
    }

    /**
     * Builds the context menu for a row. Each entry's item id is the row position and its group id
     * names the action, which onContextItemSelected reads back. An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ( playlist == null || !playlist.hasIndex(position) ) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if ( item != null ) {
            menu.setHeaderTitle(item.title);
            // The track info entry appears only when the row has an item.
            menu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone also needs a telephony-capable device, the same test setAsSound applies.
        if ( ringtoneAllowed && isPhoneCapable() ) {
            menu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if ( notificationSoundAllowed ) {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if ( alarmSoundAllowed ) {
            menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    // Brings the cache states of the playlist items in line with the cache and the player
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1591392152_7ca73144b7 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean changed = false;
            if ( activity.playlist == null || activity.audioCacheService == null ) {
                return changed;
            }

            // When keepDownloaded is false no file counts as kept, so every finished item is
            // marked unfinished and every downloaded item goes back to NONE.
            boolean persist = CachePolicy.keepDownloaded();
            boolean cacheAllSongs = CachePolicy.downloadQueued();
            if ( activity.audioService != null ) {
                // isLoaded tells whether the service holds this list; otherwise cur is
                // AudioItem.empty(), and every later use of isCurrent is also guarded by isLoaded.
                boolean isLoaded = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem cur = isLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = activity.playlist.size();
                // Checking isCancelled in the loop test lets onStop end the pass between items.
                for ( int i = 0; i < trackCount && !isCancelled(); ++i ) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.url;
                    boolean isCurrent = item.isSame(cur);
                    if ( activity.audioCacheService.hasItem( uri ) ) {
                        CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                        // A finished item stays finished only while its stored path is non-empty
                        // and the file at getItemPath exists.
                        if ( cacheItem.finished ) {
                            boolean cacheOk = false;
                            if ( persist ) {
                                if ( (cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        (new File(activity.audioCacheService.getItemPath(cacheItem.path))).exists()) ) {
                                    cacheOk = true;
                                }
                            }
                            if ( !cacheOk ) {
                                // The cached file no longer exists
                                activity.audioCacheService.setItemFinished(uri, false);
                                changed = true;
                            }
                        } else {                                // Cache is not finished
                            // A download that completed but was not marked finished is promoted
                            // when its file exists, and reset to NONE when it does not; either way
                            // the list needs a redraw.
                            if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean cacheOk = false;
                                if ( persist ) {
                                    if ( (cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.path))).exists()) ) {
                                        cacheOk = true;
                                    }
                                }
                                if ( cacheOk ) {
                                    // Mark it as finished
                                    activity.audioCacheService.setItemFinished(uri, true);
                                } else {
                                    // The cached file no longer exists
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);  // Reset the item state
                                }
                                changed = true;
                            }
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // With downloadQueued set, queued items start downloading unless they are
                        // not cacheable or are live streams.
                        if ( cacheAllSongs && state == CacheItem.CacheState.QUEUED ) {
                            if ( item.isCacheable() ) {
                                if ( !item.source.isLive() ) {
                                    activity.audioCacheService.download( item.url );
                                }
                            }
                        } else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
                            // A playing or streaming mark on an item that is not the service's
                            // current one is stale and becomes STOPPED.
                            if ( !isLoaded || !isCurrent ) {
                                // The item is marked as playing but it isn't
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current item takes STREAMING, PLAYING or PAUSED from the service; any
                    // other service state leaves its mark unchanged.
                    if ( isLoaded && isCurrent ) {
                        if ( activity.audioService.isPlaying() ) {
                            if ( activity.audioService.isStreaming() ) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if ( activity.audioService.isPaused() ) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a playback service only the file checks run, since no item can be
                // current.
                int trackCount = activity.playlist.size();
                for ( int i = 0; i < trackCount && !isCancelled(); ++i ) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.url;
                    if ( activity.audioCacheService.hasItem( uri ) ) {
                        CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                        if ( cacheItem.finished ) {
                            boolean cacheOk = false;
                            if ( persist ) {
                                if ( (cacheItem.path != null && cacheItem.path.length() > 0 &&
                                        (new File(activity.audioCacheService.getItemPath(cacheItem.path))).exists()) ) {
                                    cacheOk = true;
                                }
                            }
                            if ( !cacheOk ) {
                                // The cached file no longer exists
                                activity.audioCacheService.setItemFinished(uri, false);
                                changed = true;
                            }
                        } else {                                // Cache is not finished
                            if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean cacheOk = false;
                                if ( persist ) {
                                    if ( (cacheItem.path != null && cacheItem.path.length() > 0 &&
                                            (new File(activity.audioCacheService.getItemPath(cacheItem.path))).exists()) ) {
                                        cacheOk = true;
                                    }
                                }
                                if ( cacheOk ) {
                                    // Mark it as finished
                                    activity.audioCacheService.setItemFinished(uri, true);
                                } else {
                                    // The cached file no longer exists
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean, so the result unboxes to a Boolean here.
            Boolean changed = (Boolean)result;
            if ( !isCancelled() && changed ) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Tints the shuffle indicator: SHUFFLE gets defaultColor to show it is on, and SEQUENTIAL gets
     * iconColor with the plain shuffle drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = iconColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = defaultColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, persists it and
     * optionally toasts. When both hold the same tracks, for example after onServiceConnected
     * shared one instance, only the first shuffle runs, so the order is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ( playlist == null || !p.isSameTracks(playlist) ) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new value.
                ed.commit();
            }
        }

        // Menu paths pass null and show no toast; the indicator button passes text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat indicator's drawable and tint: OFF uses the plain icon with iconColor,
     * ONE_TRACK uses the repeat-one icon, and ALL_TRACKS uses the plain icon; both enabled modes
     * end with defaultColor as their tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            int color = iconColor;
            switch (mode) {
                case OFF:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultColor;
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultColor;
                    break;
                default:
                    img.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service through its setter and to the activity's list, then
     * persists it the same way as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Creates the adapter on the first call and only swaps the list on later ones, then restores
     * the scroll position. With both a list and a service present it uses up a pending autoplay or
     * first-track start, but starts playback only when the service is active or paused on another
     * list; for example, a service paused on this same list is left alone.
     */
    private void setupAdapter() {
        if ( recyclerView == null ) {
            return;
        }
        if ( recyclerView.getAdapter() == null ) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audioplayer_1591392152_7ca73144b7);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isLoaded = playlist.matches(audioService.getPlaylist());
                if ( audioService.isActive() || (audioService.isPaused() && !isLoaded) ) {
                    playTrack( autoPlayTrack );
                }
                // The autoplay index is cleared whether or not it played, so a later list change
                // cannot replay it.
                autoPlayTrack = -1;
            } else if (expandPending) {
                boolean isLoaded = playlist.matches(audioService.getPlaylist());
                if ( audioService.isActive() || (audioService.isPaused() && !isLoaded) ) {
                    // Begin playing the first track
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so expandPending keeps its value.
                return;
            }
            expandPending = false;
        }
    }

    private final static String PREFS_NAME = "com.solrivio.quran.uzbekmp3.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins and defaults to OFF, so getRepeatMode falls back to the list or the
     * service only when getPrefs yields null; valueOf throws on a stored name that is not a
     * RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    /**
     * Same rule as loadRepeatPref, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first row saved by saveScrollPosition in the activity's own preferences, or
     * to row 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_START_INDEX, 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, together with the list's
     * playback state name and current index.
     */
    private void saveScrollPosition() {
        // Remember position (if list has been scrolled)
        if ( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION ) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(PREF_START_INDEX, listIndex);
                    if (playlist != null) {
                        ed.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is not found, so onSaveInstanceState still keeps the
     * title for onCreate to restore.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it leaves a flag that
     * onCreateOptionsMenu turns into the same call.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            // Set a flag so that when the options menu is created it will be in refresh state
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Both time setters look their view up lazily because onStop and playTrack may have dropped
     * the cached references.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a list and an item at the index
     * exist, that the item is not a live stream, and that a ringtone is not being set on a device
     * without telephony; each failure shows a toast. Otherwise SetRingtoneService receives the
     * item, the list folder and the sound type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.hasIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if ( item.source.isLive() ) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent svcIntent = new Intent(this, SetRingtoneService.class);
                svcIntent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", item);
                svcIntent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                svcIntent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(svcIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Re-finds the seek bar on each call because onStop drops it. With this list active it sets
     * the maximum to the duration, syncs position and time text, restarts polling while playing
     * and installs the drag listener. Otherwise it disables and zeroes everything, shows the
     * no-track title, stops blinking and redraws the list.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ( audioService != null && isPlaylistActive() ) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title is copied only when the title view was dropped, no title was
                // set, or the no-track text is showing; playTrack drops the view so a new track
                // gets its title.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    // Only copy the title if nothing else explicit has been set
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int curPos = audioService.getProgress();
                String timeStr = "0:00";
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    timeStr = TimeFormatter.format(curPos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeStr);
                timeStr = "0:00";
                int duration = audioService.getDuration();
                // A duration of -1 leaves the total showing 0:00.
                if (duration != -1) {
                    timeStr = TimeFormatter.format(duration);
                }
                setTotalTimeText(timeStr);
                // Start monitoring (if still playing)
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // No track loaded
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek; the poller's own setProgress calls report fromUser as
                    // false, so they never seek.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetStatusBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when a service exists and its list matches this screen's; most controls and
     * broadcasts check this before acting on the service.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Marks the index current first so the list highlights it even without a service, then hands
     * the list to the service and sends a play intent carrying the index. The item is looked up
     * through the adapter, so the index is an adapter position. Without a binding the same intent
     * is used to bind.
     */
    private void playTrack(int index) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        // Give the index of the item to play in the intent
        intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
        startService(intent);
        // Clear the title in case there isn't this track's metadata
        titleView = null;
        if (!serviceBound) {
            // Bind so that the service has the correct lifecycle
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    /**
     * Shows pause only when playback is on and this list is active, otherwise play. For example, a
     * service playing another screen's list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean canControl = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if ( canControl ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if ( canControl ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 means take defaultColor from the toolbar theme; iconColor is then derived from
     * defaultColor through ThemeUtils.tinted. The play, pause, prev and next buttons and the texts
     * take defaultColor, and the two indicators take iconColor until updateShuffleIcon and
     * updateRepeatIcon tint them again.
     */
    private void applyToolbarColors(int color) {
        if ( color != -1 ) {
            defaultColor = color;
        } else {
            int ref = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (ref != 0) {
                defaultColor = ThemeUtils.colorOf(ThemeUtils.themedContext(this, ref));
            }
        }
        iconColor = defaultColor;
        // Blend a translucent toolbar icon color with the actual color
        int ref = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (ref != 0) {
            iconColor = ThemeUtils.tinted(ThemeUtils.themedContext(this, ref), defaultColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(defaultColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(defaultColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(defaultColor);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by whichButton; the cancel listener
     * covers back and outside taps.
     */
    private void showConfirmDialog(String query, DialogInterface.OnClickListener complete,
                                   DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder b =
                new AlertDialog.Builder(this)
                        .setMessage(query)
                        .setPositiveButton(android.R.string.ok, complete)
                        .setNegativeButton(android.R.string.cancel, complete);
        b.setOnCancelListener(cancel);
        b.create().show();
    }

    /**
     * A single Toast is reused, so a new message replaces the previous text instead of queueing
     * behind it.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    // Hands a newly loaded list to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newList) {
        if ( audioService != null && newList != null ) {
            Playlist p = audioService.getPlaylist();
            if ( p != null ) {
                Playlist.reset();
                if ( !p.isEqual(playlist) ) {
                    if ( !p.matches(newList) ) {
                        return;
                    }
                    int index = p.getCurrentIndex();
                    // For example, with a stored index of 3 whose item differs from the service's
                    // current item, the item is searched for in the new list, first as an item and
                    // then by address; if found at 7 the new list's index becomes 7, and if not
                    // found the index is left unchanged.
                    if ( index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if ( newList.hasIndex(index) ) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            // A service with no list receives the new one directly, without the state copy.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the PlaylistManager's outcomes: a loaded or expanded list is installed and handed to
     * the service, a failed load triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before playlist is replaced, so it compares the service's list against
                // the old one.
                boolean isSameService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Must keep these settings for future items
                Playlist.RepeatMode prefRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prefShuffleMode = getShuffleMode();

                // The manager keeps its result in a static slot, which savePlaylist and
                // expandPlaylist also set.
                Playlist loadedList = Audioplayer_1591392152_7ca73144b7_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = prefRepeatMode;
                    playlist.shuffleMode = prefShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving right away also points the manager's static slot at this list.
                    savePlaylist();
                    // A service that held nothing or the old list receives the new instance even
                    // when syncServicePlaylist returned early.
                    if ( isSameService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if ( audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                        startStatusBlink();
                    }
                }
            } else if ( "com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // Could not load it, so generate it.
                expandPlaylist();
            } else if ( "com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean isSameService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Must keep these settings for future items
                Playlist.RepeatMode prefRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prefShuffleMode = getShuffleMode();

                Playlist p = Audioplayer_1591392152_7ca73144b7_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = prefRepeatMode;
                    playlist.shuffleMode = prefShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if ( isSameService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not an expanded list was delivered.
                stopRefreshProgress();
            } else if ( "com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
                // Nothing to do
            } else if ( "com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusStr = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");
                if ( statusStr != null ) {
                    // valueOf throws when the status string is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            // Stop the refresh animation
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the manager's static list to this one and then sends the SAVE action with the file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1591392152_7ca73144b7_PlaylistManager.class);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591392152_7ca73144b7_playlist.json");
        // Set the current static accessible playlist entry
        Audioplayer_1591392152_7ca73144b7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startStatusBlink() {
        if ( statusBlinker != null ) {
            statusBlinker.start();
        }
    }

    /**
     * Forces the time text visible after stopping, so a stop mid-blink does not leave it hidden.
     */
    private void resetStatusBlink() {
        if ( statusBlinker != null && currentTimeView != null ) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Expand the list
    private void expandPlaylist() {
        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1591392152_7ca73144b7_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1591392152_7ca73144b7/playlist_23";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // This second assignment is the one that stays, so the list id is the class name.
        expander.id = getClass().getName();
        // Set the current static accessible playlist entry
        Audioplayer_1591392152_7ca73144b7_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1591392152_7ca73144b7_track_files);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1591392152_7ca73144b7_track_titles);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1591392152_7ca73144b7_track_descriptions);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1591392152_7ca73144b7_track_types);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591392152_7ca73144b7_playlist.json");
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * True for a non-null address that differs from lastBadHtml; a null address gives false, so
     * the live path shows the item without fetched stream details.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Handles the control buttons. Play hands this list to the service and plays its current
     * index, or 0 without a list. Prev and next go to the service only when this list is active;
     * otherwise they just move the list's cursor and redraw. Shuffle toggles and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, OFF.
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
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                if (playlist != null) {
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Without an active list nothing plays; the move only changes which row is marked
            // current.
            if ( isPlaylistActive() ) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if ( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if ( isPlaylistActive() ) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if ( playlist != null ) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if ( id == R.id.indicator_shuffle ) {
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if ( id == R.id.indicator_repeat ) {
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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

    /**
     * Applies service broadcasts to the controls, but only while this list is the service's list.
     * State changes adjust title, buttons, blinking and seek bar and then redraw the rows;
     * position, now-playing text and error broadcasts update the bar or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                // Ignore broadcasts from services we aren't actively using
                return;
            }
            if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
                intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is not a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                    case Preparing:
                        // Show the current item's title until we know what the audio is
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetStatusBlink();
                        // Stopping blanks a real title but keeps the no-track text as it is.
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetStatusBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int curPos = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curPos);
                    setCurrentTimeText(TimeFormatter.format(curPos));
                }
            } else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");
                // An empty text shows no-track, and a stopped service that had a real title shows
                // blank instead of the broadcast text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ( audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ( "com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action) ) {
                // Nothing to do
            } else if ( "com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action) ) {
                String errorMessage = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");
                if ( errorMessage != null ) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( !"com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audioplayer_1591392152_7ca73144b7_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases the type, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Only types 1, 2 and 4 have names; any other value, such as the action code 3, throws
     * IllegalArgumentException, so callers must translate first.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case 4:
                id = R.string.alarm_sound;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 1:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Keeps the action and track index pending, then asks through a confirm dialog; the positive
     * button opens the system write-settings screen for this package, and onActivityResult picks
     * the flow up again.
     */
    private void requestWriteSettingsPermission(int action, int trackIndex) {
        pendingRequestCode = action;
        pendingRequestType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.solrivio.quran.uzbekmp3"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Before API level 23 no separate grant exists, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as capable; only a reported phone type of none
        // refuses.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Back from the settings screen, a granted request restarts the storage permission step with
     * the pending values, and a refusal clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 come from requestRingtonePermission; code 3 sets sound type 4. The
     * pending fields are cleared after every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the control bar, wires every button to onClick, sets up the list, restores saved
     * state and reads the launch intent. It then starts a load or expansion through the manager,
     * or builds the list from resources at once, and finally applies colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1591392152_7ca73144b7_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady later looks up.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (googleAccountIndex == -1) {
            googleAccountIndex = AppInfo.appTheme(this);
        }
        boolean restoringTrackInfo;
        // A pending lookup counts as restoring track info even if the dialog flag was false.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not restart the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        expandPending = false;
        // When the manager is already loading, no new request goes out; the in-flight result
        // reaches the receiver that onStart registers.
        if (!Audioplayer_1591392152_7ca73144b7_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audioplayer_1591392152_7ca73144b7_track_types,
                    R.array.Audioplayer_1591392152_7ca73144b7_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload a saved list if it is less than a day old
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1591392152_7ca73144b7/playlist_23";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audioplayer_1591392152_7ca73144b7_track_files,
                        R.array.Audioplayer_1591392152_7ca73144b7_track_titles,
                        R.array.Audioplayer_1591392152_7ca73144b7_track_descriptions,
                        R.array.Audioplayer_1591392152_7ca73144b7_track_types);
                loaded.type = Playlist.PlaylistType.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the saved values stand.
                needRefresh = playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audioplayer_1591392152_7ca73144b7_track_types,
                        R.array.Audioplayer_1591392152_7ca73144b7_track_files);
            }
            if (Audioplayer_1591392152_7ca73144b7_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdHelper.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdHelper.show(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache pass,
     * unbinds and unregisters the three receivers that onStart registered, drops the cached views
     * and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ( playlistExpandable ) {
            if (!Audioplayer_1591392152_7ca73144b7_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if ( serviceBound ) {
            unbindService( playbackConnection );
            serviceBound = false;
            // Clearing bindRequested lets the next onStart bind again.
            bindRequested = false;
        }

        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels a running info lookup so it does not report to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if ( infoLoadTask != null ) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds with the START action unless a binding exists or is pending, registers the three local
     * receivers and redraws the controls. audioService is not cleared in onStop, so after a
     * restart the redraw can use the earlier instance before the new connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ( !serviceBound && !bindRequested ) {
            bindRequested = true;
            Intent intent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may have changed while we weren't watching, update the UI
        refreshPlayerUi();
    }

    /**
     * For an expandable list, asks the manager for its status: EXPANDED triggers a fresh
     * expansion, and SAVED reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1591392152_7ca73144b7_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * A color of -1 leaves the control bar background unchanged, but the text and icon colors are
     * always reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if ( color != -1 ) {
            accentColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The share item is pinned to the action bar when enabled. The refresh item stays only when
     * needRefresh is set, and a deferred spinner request is honored here because the item exists
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if ( shareMenuEnabled ) {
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
        if ( needRefresh ) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The item id carries the row position and the group id the action. Sound groups go through
     * write-settings and storage permission; share sends the item's text; groups 11 to 19
     * download, cancel, play, pause, stop, reset progress or delete the cached copy. Unknown
     * groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        String shareBody;
        int position = item.getItemId();
        if ( position == -1 ) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId) {
            case 6: {
                // Track info
                if ( playlist != null ) {
                    AudioItem item2 = playlist.getItem(position);
                    if ( item2 != null ) {
                        pendingItem = item2;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 1:
                // The write-settings grant is checked first; requestRingtonePermission then
                // handles the storage permission.
                if ( ringtoneAllowed ) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if ( notificationSoundAllowed ) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if ( alarmSoundAllowed ) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if ( shareAllowed ) {
                    intent = null;
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            shareBody = getNowPlayingText(audioItem);
                            // An empty body falls back to the listening text with the app title.
                            if (shareBody.length() == 0) {
                                shareBody = getString(R.string.listening_to, AppInfo.appTitle(this, googleAccountIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareBody);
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
            case 11: {
                // Download and play
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Builds a play intent for this row with list id, manager prefix, title and a
                    // pending load intent that lets the service reload the list, then wraps it so
                    // the cache service can start playback when the download ends. Each
                    // PendingIntent gets a fresh request code from RequestCodes.next, so earlier
                    // ones are not reused.
                    if ( audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive() ) {
                        int reqCode = RequestCodes.next();

                        Playlist saveList = playlist;
                        String saveTitle = audioItem.title;

                        Intent playIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", position );
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                        if ( saveList != null ) {
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", saveList.id);
                        }
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1591392152_7ca73144b7_PlaylistManager.getPrefix());
                        if ( saveTitle != null && !saveTitle.isEmpty() ) {
                            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", saveTitle);
                        }
                        // Lets the service load this playlist again
                        Intent loadIntent = Audioplayer_1591392152_7ca73144b7_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1591392152_7ca73144b7_playlist.json");
                        playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                        // Without an autoplay intent nothing is downloaded and a toast reports the
                        // failure.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A connected cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url, false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                // Download
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Plain download: the same item checks as download-and-play, with autoplay
                    // off.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.url);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // Both groups start the row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if ( audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(position) ) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop
                if ( audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(position) ) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // On the active list the service seeks to 0 and the stored progress is cleared;
            // otherwise only the stored progress is reset. The rows redraw only when something
            // changed.
            case 18: {
                // Reset track progress
                boolean changed = false;
                if ( audioService != null && playlist != null ) {
                    if ( playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(position) ) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null ) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
                        }
                        changed = true;
                    } else if ( audioCacheService != null ) {
                        // Just modify the stored value - start at zero
                        audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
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
            }
            case 19: {
                // Remove cached copy
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        // Without a connected cache service, deletion goes out as a DELETE intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Writes the keys onCreate reads back. The dialog scroll offset is saved only when the dialog
     * is showing and its scroll view is found; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( pendingItem != null ) {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && infoDialogView != null ) {
            // Record the scroll position
            View view = infoDialogView.findViewById(R.id.scrollview);
            if ( view != null ) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString( "TrackInfoTitle", infoTitle );
        outState.putString( "TrackInfoAlbum", infoAlbum );
        outState.putString( "TrackInfoArtist", infoArtist );
        outState.putString( "TrackInfoYear", infoYear );
        outState.putString( "TrackInfoShoutcast", infoShoutcast );
        outState.putString( "TrackInfoDescription", infoDescription );

        // Refresh action vars
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Checks the submenu item that matches the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null ) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int shuffleId = shuffle == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem curItem = subMenu.findItem(shuffleId);
                if ( curItem != null ) {
                    curItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if ( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null ) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch ( repeat ) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem curItem = subMenu.findItem(repeatId);
                if ( curItem != null ) {
                    curItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position before expanding. Share prefers the service's current
     * title and address, then this list's current item, then the app title. The repeat items need
     * a list; the shuffle items leave handled false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareBody = "";
                // The service branch runs whenever it has a track, even one from another list.
                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getCurrentTitle();
                    if (songTitle != null && songTitle.length() > 0 &&
                            !songTitle.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ( item2 != null && item2.isNamed() ) {
                        // Add a space if we have both the title and the Uri
                        if (shareBody.length() > 0) {
                            shareBody += ' ';
                        }
                        shareBody += item2.url;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    shareBody = getNowPlayingText( playlist.getCurrentItem() );
                }
                if ( shareBody.length() == 0 ) {
                    shareBody = getString( R.string.listening_to, AppInfo.appTitle(this, googleAccountIndex) );
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The info dialog is built once around infoDialogView and refilled in onPrepareDialog, and
     * closing it either way clears showingTrackInfo. Cancelling the progress dialog stops the
     * lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflate the layout for the dialog
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(infoDialogView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dlg = b.create();
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running the cancel removes nothing, so the progress dialog
                        // is dropped only when a lookup existed.
                        if ( infoLoadTask != null ) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            removeDialog( DIALOG_ID_GETTING_TRACK_INFO );
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * For the info dialog, each row's heading, divider line and text are shown or hidden together
     * according to whether the value is empty. For the progress dialog, preparing it starts the
     * lookup that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && infoDialogView != null) {
                View view;
                TextView txt;
                txt = (TextView) infoDialogView.findViewById(R.id.title_text);
                if ( txt != null ) {
                    // An empty title shows the no-title text instead of a blank line.
                    if (infoTitle != null && infoTitle.length() > 0) {
                        txt.setText(infoTitle);
                    } else {
                        txt.setText(getString(R.string.track_has_no_title));
                    }
                }
                View lineView;
                view = infoDialogView.findViewById(R.id.artist_heading);
                lineView = infoDialogView.findViewById(R.id.artist_line);
                txt = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(infoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                view = infoDialogView.findViewById(R.id.album_heading);
                lineView = infoDialogView.findViewById(R.id.album_line);
                txt = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(infoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                view = infoDialogView.findViewById(R.id.year_heading);
                lineView = infoDialogView.findViewById(R.id.year_line);
                txt = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(infoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                view = infoDialogView.findViewById(R.id.shoutcast_heading);
                lineView = infoDialogView.findViewById(R.id.shoutcast_line);
                txt = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(infoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                view = infoDialogView.findViewById(R.id.description_heading);
                lineView = infoDialogView.findViewById(R.id.description_line);
                txt = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(infoDescription);
                        txt.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scroll back to the previous position once the text is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            // With no item to look up, the dialog is removed in a post, after this prepare call
            // has returned.
            if ( item == null ) {
                if ( handler != null ) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audioplayer_1591392152_7ca73144b7.this.removeDialog( DIALOG_ID_GETTING_TRACK_INFO );
                        }
                    });
                }
                return;
            }
            // Live streams fetch stream details only for a new address; otherwise the dialog shows
            // the item with no stream details.
            if ( item.source.isLive() ) {
                if ( hasNewBadHtml(item.url) ) {
                    pendingItem = item;
                    StreamInfoTask.DownloadCallback receiver = new StreamInfoTask.DownloadCallback() {
                        @Override
                        public final void onInfo(ShoutcastInfo shoutcastInfo) {
                            showTrackInfo(item, shoutcastInfo, null);
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(receiver);
                    infoLoadTask = task;
                    task.execute(new String[]{item.url});
                } else {
                    showTrackInfo(item, ShoutcastInfo.none(), null);
                }
            } else {
                pendingItem = item;
                TrackInfoCallback receiver = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo tags) {
                        showTrackInfo(item, ShoutcastInfo.none(), tags);
                    }
                };
                // Assets are opened from the app's assets, under the list's folder when one is
                // set.
                if ( item.isAsset() ) {
                    AssetInfoTask task = new AssetInfoTask(receiver);
                    infoLoadTask = task;
                    try {
                        String path = item.url;
                        String folder = playlist.folder;
                        if ( folder != null && !"".equals(folder) ) {
                            // For example, folder audio and address 01.mp3 give audio/01.mp3.
                            path = folder + "/" + path;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoLoadTask = null;
                        pendingItem = null;
                        if ( handler != null ) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audioplayer_1591392152_7ca73144b7.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is handed to the file lookup by its address.
                    FileInfoTask task = new FileInfoTask(receiver);
                    infoLoadTask = task;
                    task.execute(new String[]{item.url});
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; any other row click starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        // Check the index
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

}
