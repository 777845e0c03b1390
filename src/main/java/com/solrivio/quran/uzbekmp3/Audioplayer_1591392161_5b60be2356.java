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
 * The activity is its own click listener for the control bar and receives PlaylistAdapter's
 * item-click and context-menu callbacks. Most of its state is nullable and filled in
 * asynchronously, by the service binding, the playlist manager broadcasts or the dialog tasks, so
 * methods test for null before use rather than relying on call order.
 */
public class Audioplayer_1591392161_5b60be2356 extends AndromoActivity implements View.OnClickListener,
                                            PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Sent as the FILENAME extra with every load, expand and save request and to createLoadIntent.
     * All of these must use the same name, or a playlist saved in onStop would not be found by the
     * next load.
     */
    private final static String _PlaylistFile = "Audioplayer_1591392161_5b60be2356_playlist.json";
    private final static String _Playlist = "Audioplayer_1591392161_5b60be2356/playlist_24";

    /**
     * Cache file selected through switchFile once the cache service connects. The older per-player
     * file below is then handed to mergeAndDeleteFile on the same connection.
     */
    private final static String _AudioCacheFile = "audio_cache.dat";
    private final static String _OldAudioCacheFile = "Audioplayer_1591392161_5b60be2356_cache.dat";

    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     * _DialogGetTrackInfo is the progress dialog shown while metadata is fetched, and
     * _DialogTrackInfo shows the result.
     */
    private final static int _DialogTrackInfo = 2;
    private final static int _DialogGetTrackInfo = 3;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is the age limit given to loadPlaylistWithMaxAge on
     * a normal start and in onRestart when the saved status is SAVED.
     */
    private final static long _OneDayMillis = 1000 * 60 * 60 * 24; // Milliseconds in one day.

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission
     * and matched in onActivityResult. It is kept apart from the codes 1 to 3 that the
     * storage-permission requests use.
     */
    private final static int _RequestChangeWriteSettings = 50;

    private static boolean _Ready = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and "material".
     */
    private static AndromoActivity.ParentChecker libraryHelper = new AndromoActivity.ParentChecker();

    /**
     * A value of -1 means the theme has not been resolved yet. onCreate fills it from
     * AppInfo.appTheme, and the share code uses it to look up the app title.
     */
    int themeIndex = -1;

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;

    // Track info.
    private View trackInfoView;
    /**
     * Snapshot shown by the track-info dialog. It is filled by showTrackInfo or the metadata
     * callback, read in onPrepareDialog, and saved and restored through the instance state bundle
     * so the dialog content survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
           trackInfoShoutcast, trackInfoDescription;

    /**
     * Item whose metadata is being fetched; a non-null value means the progress dialog is in
     * flight. It is saved as a parcelable, and on restore it makes onCreate treat a dialog as
     * pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
     * each task callback clears it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared against a live item's URL in isNewBadHtml and carried across recreation under the
     * "LastBad7Html" key. Volatile because it may be read from task callbacks.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.needsExpansion reports that the resource track list must be expanded. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * When set, refreshList or onServiceConnected starts track 0 once both a playlist and the
     * service are available. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem holds the refresh action once the menu exists. refreshPending records a
     * request to show the refresh spinner that came before the menu was created. needRefresh
     * decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefresh;

    // Internal state flags.
    boolean showingTrackInfo;

    /**
     * Playlist the list view shows. It can be a different object from the service's playlist;
     * matches() decides whether the two count as the same list.
     */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnection pendingCacheLoad;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both are -1 when no ringtone request is in progress. They carry the request code (1
     * ringtone, 2 notification, 3 alarm) and the list position across the rationale dialog, the
     * settings screen and onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial ARGB 0xDF alpha white. applyToolbarTheme overwrites both colors once the toolbar
     * theme is known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true in onServiceConnected. Together with bindPending it keeps onStart
     * from issuing a second bind while one is outstanding.
     */
    private boolean serviceBound = false;

    // Set while a bind request to the AudioService is outstanding.
    private boolean bindPending = false;

    /**
     * These flags gate both the context menu entries and their handlers. With the shown initial
     * values, only Share is offered by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean timeVisible = false;
    /**
     * Created on the main thread when the activity is constructed. Task callbacks post through it
     * so dialog and field updates run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra on a fresh start; -1 means none.
     * refreshList or onServiceConnected consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returning false leaves window colour handling to the base activity's default path.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Builds the share text for one item. The title is followed by whichever of album, artist and
     * year exist, in parentheses and separated by commas. A named item also gets its URL appended.
     * Without a title the URL alone is used. The result is passed into the listening_to string
     * format.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean albumPresent = (album != null && album.length() > 0);
                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean yearPresent = (year != null && year.length() > 0);

                // Example: title "Intro", no album, artist "Reciter", year "2001" gives "Intro
                // (Reciter, 2001)". If all three are empty the bare title is used.
                if (albumPresent || artistPresent || yearPresent)
                {
                    result = title + " (";
                    if (albumPresent)
                    {
                        result += album;
                        if (artistPresent)
                            result += ", " + artist;
                        if (yearPresent)
                            result += ", " + year;
                    }
                    else if (artistPresent)
                    {
                        result += artist;
                        if (yearPresent)
                            result += ", " + year;
                    }
                    else if (yearPresent)
                        result += year;
                    result += ")";
                }
                else
                    result = title;

                // Named items carry a URL worth sharing, so it is appended after a space following
                // the title text.
                if (item.isNamed())
                {
                    if (result.length() > 0)
                        result += " ";
                    result += item.url;
                }
            }
            else
            {
                // With no title the URL becomes the text. If the URL is also empty, result stays
                // "" and only the format string's own text remains.
                String url = item.url;
                if (url != null && url.length() > 0)
                    result = item.url;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * First step of the ringtone flow once write-settings access is available. The pending code
     * and item are stored before anything else because the rationale dialog and the system
     * permission prompt both finish asynchronously and read them back later. With permission
     * already granted, the code maps straight to a ringtone type.
     */
    private void requestStoragePermission(int requestCode, int itemPos)
    {
        pendingRequestCode = requestCode;
        pendingRequestItem = itemPos;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The system recommends a rationale, so the request is shown only after the user
            // confirms; cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request info is kept for the permission result.
                                        ActivityCompat.requestPermissions(Audioplayer_1591392161_5b60be2356.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel the pending request.
                                        pendingRequestCode = -1;
                                        pendingRequestItem = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the pending request.
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission is granted.
        switch (requestCode)
        {
            case 1:
                startRingtoneService(itemPos, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                startRingtoneService(itemPos, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                startRingtoneService(itemPos, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. The age limit is passed through
     * as an extra and interpreted by the manager. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one triggers expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis)
    {
        Intent loadPlaylist = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1591392161_5b60be2356_PlaylistManager.class);

        loadPlaylist.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", _PlaylistFile);
        loadPlaylist.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadPlaylist);
    }

    /**
     * Shows stream information for a live item. The task references are cleared at once so the
     * progress dialog's cancel listener finds nothing to cancel, and the UI work is posted to
     * mainHandler so it runs on the UI thread whichever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(_DialogGetTrackInfo); // Dismiss the progress dialog.

                    String eol = System.getProperty("line.separator");

                    // ShoutcastInfo.none() counts as no data. In that case only the item title is
                    // shown, and the empty stream text makes onPrepareDialog hide that section.
                    if (info != null && info != ShoutcastInfo.none())
                    {
                        if (info.getDescription().length() > 0)
                            trackInfoTitle = item.title + eol + eol + info.getDescription();
                        else
                            trackInfoTitle = item.title;
                        // Five lines, namely status, current/total listeners, peak, maximum and
                        // bitrate, joined with the platform line separator.
                        trackInfoShoutcast = getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Album, artist and year are blanked so values left by an earlier file lookup
                    // do not appear for a live stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(_DialogTrackInfo);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * In SHUFFLE mode only the tint changes to the active colour, while every other mode also
     * restores the shuffle drawable. Returns quietly when the control bar was not inflated.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator == null)
            return;

        switch (shuffleMode)
        {
            case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, then
     * updates the indicator and stores the mode name under "PLAYLIST_MODE". commit() writes
     * synchronously, so getShuffleMode sees the new value immediately.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (this.currentPlaylist != null)
        {
            this.currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.currentPlaylist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is reshuffled only when there is no local playlist or it
                // holds the same tracks. A different list the service is playing gets the mode but
                // keeps its order.
                if (this.currentPlaylist == null || servicePlaylist.isSameTracks(this.currentPlaylist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            this.showToast(toastText);
    }

    /**
     * ONE_TRACK uses the repeat-one icon, and ALL_TRACKS and OFF use the plain repeat icon. Only
     * OFF uses the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;

        switch (repeatMode)
        {
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist, then stores its name under
     * "REPEAT_MODE", which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.currentPlaylist != null)
            this.currentPlaylist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            this.showToast(toastText);
    }

    /**
     * The same click listener is attached to both OK and Cancel. Callers tell the buttons apart by
     * switching on the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dlg = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * Exactly one of play and pause is visible. The pause button shows only when the service is
     * playing and holds the current playlist, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && this.isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null URL gives false. Any other URL gives true unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Shown when the app cannot modify system settings, which ringtone changes need. OK opens the
     * system write-settings screen for this app's package, and onActivityResult then resumes with
     * the stored code and item.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPos)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRequestItem = itemPos;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse("package:com.solrivio.quran.uzbekmp3"));
                                startActivityForResult(settingsIntent, _RequestChangeWriteSettings);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        });
    }

    /**
     * A single Toast instance is created lazily and reused, so each call replaces the text and
     * shows it again. Null or empty text is ignored.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the control bar widgets. Opaque white (0xFFFFFFFF) acts as a request to take the
     * colour from the toolbar theme; any other value is used directly. inactiveColor starts equal
     * to activeColor and is replaced by the theme's tinted variant when a toolbar theme is
     * defined.
     */
    private void applyToolbarTheme(int titleColor)
    {
        // activeColor is used for the play / pause / prev / next buttons and
        // the time and title texts; inactiveColor for the shuffle and repeat
        // indicators when they are off.

        if (titleColor == 0xFFFFFFFF)
        {
            // If the theme attribute does not resolve (0), activeColor keeps its previous value,
            // 0xDFFFFFFF on first use.
            int themeAttr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
            {
                titleColor = ThemeUtils.colorOf(ThemeUtils.themedContext(this, themeAttr));
                activeColor = titleColor;
            }
        }
        else
            activeColor = titleColor;

        inactiveColor = activeColor;

        int themeAttr = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
        {
            inactiveColor = ThemeUtils.tinted(ThemeUtils.themedContext(this, themeAttr), activeColor);
        }

        // Play, pause, previous, next and both time labels and the title use activeColor. The
        // shuffle and repeat indicators start in inactiveColor until updateShuffleIndicator or
        // updateRepeatIndicator recolours them.
        ImageView button = (ImageView) this.findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) this.findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(activeColor);
        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(activeColor);

        button = (ImageView) this.findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) this.findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) this.findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(activeColor);
    }

    /**
     * Final step of the ringtone flow. It checks in order for mounted external storage, a
     * playlist, a valid index, a non-live item, and telephony when the type is ringtone; the first
     * failure shows a toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist's folder and the type.
     */
    private void startRingtoneService(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (this.currentPlaylist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            if (this.currentPlaylist.hasIndex(index))
                item = this.currentPlaylist.getItem(index);
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.source.isLive())
            {
                String unable = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
                return;
            }
            // A device without a phone radio cannot take a call ringtone, but notification and
            // alarm sounds are still allowed.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent ringtone = new Intent(this, SetRingtoneService.class);
            ringtone.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", item);
            ringtone.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
            ringtone.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE", type);
            startService(ringtone);
        }
        else
        {
            String unable = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The TextView is looked up once and cached. onStop does not clear this field.
     */
    private void setTotalTimeText(String timeText)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(timeText);
    }

    /**
     * Marks the index as current on the local playlist, then takes the item from the adapter; a
     * missing item ends the call. With a service, it hands over the playlist, starts from position
     * 0, and sends the play action with TRACK_INDEX. Without a service, only the playlist's
     * current index changes.
     */
    private void playTrack(int index)
    {
        if (this.currentPlaylist != null)
        {
            this.currentPlaylist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);
        if (item == null)
            return;

        if (this.audioService != null)
        {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false); // We're starting it here!
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            serviceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Cleared so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            // If the service is not bound yet, binding with the same intent brings
            // onServiceConnected, which refreshes the UI. Otherwise the UI is refreshed now.
            if (!this.serviceBound)
            {
                this.bindPending = true;
                this.bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(timeText);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, and the callers here pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String result;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                result = this.getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = this.getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return result;
    }

    /**
     * statusText is saved even when the view is missing. It is written to the instance state and
     * compared with the no_track string in several places to decide whether a title is showing.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;

        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /**
     * Builds an empty automatic playlist carrying the current shuffle and repeat modes and
     * publishes it through the manager's static loaded-playlist slot. It then asks the manager to
     * expand it from the four track resource arrays and save the result, and shows the refresh
     * spinner. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent expand = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audioplayer_1591392161_5b60be2356_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = _Playlist;
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        // The id given to the built playlist is the activity's fully qualified class name.
        expander.id = this.getClass().getName();

        Playlist playlist = expander.build();
        // The manager picks the playlist up from this static slot rather than from the intent, so
        // it must be set before startService.
        Audioplayer_1591392161_5b60be2356_PlaylistManager.setLoadedPlaylist(playlist);

        expand.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591392161_5b60be2356_track_files);
        expand.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591392161_5b60be2356_track_titles);
        expand.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591392161_5b60be2356_track_descriptions);
        expand.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591392161_5b60be2356_track_types);
        expand.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", _PlaylistFile);
        expand.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);

        showRefreshAction();
    }

    /**
     * Binds currentPlaylist to the list, creating the adapter on first use and otherwise swapping
     * its playlist, then restores the saved scroll position. When both a playlist and the service
     * exist, it also runs any auto-play request: an explicit autoPlayTrack wins over
     * pendingAutoPlay.
     */
    private void refreshList()
    {
        if (this.playlistView == null)
            return;
        if (this.playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(
                    this, this, this, this.currentPlaylist, R.layout.audio_list_row_audioplayer_1591392161_5b60be2356));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.currentPlaylist);
        }

        restoreListPosition();

        if (this.currentPlaylist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean samePlaylist =
                        this.currentPlaylist.matches(this.audioService.getPlaylist());
                // The track is started only if the service is active, or paused on a different
                // playlist. Example: if the service is paused on this same playlist, samePlaylist
                // is true, nothing starts, and autoPlayTrack is still reset to -1.
                if (this.audioService.isActive() ||
                        (this.audioService.isPaused() && !samePlaylist))
                    playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            }
            else if (this.pendingAutoPlay)
            {
                boolean samePlaylist =
                        this.currentPlaylist.matches(this.audioService.getPlaylist());
                if (this.audioService.isActive() ||
                        (this.audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            else
                return;

            this.pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file shared by every instance of the activity, holding the shuffle and
     * repeat modes. The list position goes to the separate per-activity file from getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences result =
                this.getSharedPreferences("com.solrivio.quran.uzbekmp3.AudioActivity", Context.MODE_PRIVATE);
        return result;
    }

    /**
     * When the preferences exist, the stored name or the "OFF" default is returned. The fallback
     * to the playlist or the service is reached only when getPrefs gives null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null)
        {
            if (this.currentPlaylist != null)
                repeatMode = this.currentPlaylist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with the "SEQUENTIAL" default and the "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null)
        {
            if (this.currentPlaylist != null)
                shuffleMode = this.currentPlaylist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));

        return result;
    }

    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        return result;
    }

    /**
     * Scrolls to the "listIndex" saved by saveListPosition, defaulting to the top (0).
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex;
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible, becomes 0. When a
     * playlist exists it also stores the playback state name and the current track index.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);

                if (this.currentPlaylist != null)
                {
                    editor.putString("playerState", this.currentPlaylist.playbackState.name());
                    editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Zeroes the seek bar and shows "0:00", finding the seek bar first if it is not cached.
     */
    private void resetProgress()
    {
        if (this.progressBar == null)
            this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar != null)
            this.progressBar.setProgress(0);
        this.setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds a playlist that matches currentPlaylist, whether or not audio is
     * actually playing. Most UI updates test this before touching the controls.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return this.audioService != null && this.currentPlaylist != null
                && this.currentPlaylist.matches(this.audioService.getPlaylist());
    }

    // Hands the given playlist to the service, carrying over the service's current track and state.
    private void copyPlaylistState(Playlist playlist)
    {
        // Does nothing without a service or a playlist. If the service has no playlist, the given
        // one is handed over with no state copied.
        if (this.audioService == null || playlist == null)
            return;

        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.reset();
            // A service playlist that is already the given object needs no index mapping; only
            // its playback state is copied below.
            if (servicePlaylist != playlist)
            {
                if (!servicePlaylist.matches(playlist))
                    return;

                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only when its item is the service's current
                // item. Otherwise the current item is searched in the new list, first by item and
                // then by URL. Example: service index 3 does not hold the current item, the item
                // is found at 5 in the new list, so index 5 becomes current.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = playlist.indexOf(currentItem);
                        if (index == -1)
                            index = playlist.indexOfUrl(currentItem.url);
                    }
                    else
                        index = -1;
                }
                // An index of -1 or one outside the new list leaves its current index untouched.
                if (playlist.hasIndex(index))
                    playlist.setCurrentIndex(index);
            }
            playlist.playbackState = this.audioService.getPlaybackState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.startPosition = 0;
    }

    /**
     * Binding callbacks for AudioService. On connection it stores the service, refreshes the UI,
     * restarts the time blink when paused, reconciles playlists and runs any pending auto-play.
     * Unlike refreshList, this path starts autoPlayTrack without checking the service's state.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            if (currentPlaylist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply takes the local playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (currentPlaylist.matches(servicePlaylist))
                {
                    currentPlaylist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService still refers to the disconnected service.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connection it selects _AudioCacheFile first and
     * then calls mergeAndDeleteFile on the older per-player cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile(_AudioCacheFile);
            audioCacheService.mergeAndDeleteFile(_OldAudioCacheFile);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCacheLoad = null;
        }
    };

    /**
     * Redraws the control bar from the service. When the service is missing or holds another
     * playlist, the bar is disabled and reset to zeros and no_track, and the list is redrawn.
     * Otherwise it shows the title, position and duration, restarts the progress poller while
     * playing, installs the seek listener and updates play/pause.
     */
    private void updatePlayerUi()
    {
        // Looked up afresh on each call because onStop clears the cached reference.
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar == null)
            return;

        if (this.audioService == null || !this.isPlayingCurrentPlaylist())
        {
            this.progressBar.setEnabled(false);
            this.progressBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(getString(R.string.no_track));
            this.stopTimeBlink();

            RecyclerView.Adapter adapter = this.playlistView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        this.progressBar.setEnabled(true);

        // The bar is enabled but stays at 0 while no track is loaded.
        if (!this.audioService.hasTrack())
        {
            // No track is loaded in the service.
            this.progressBar.setProgress(0);
        }
        else
        {
            int duration = this.audioService.getDuration();

            this.progressBar.setMax(duration);

            // The service title replaces the current one only when nothing meaningful is shown, so
            // a broadcast title or error message set earlier stays.
            if (this.trackTitleView == null || this.statusText == null ||
                    this.statusText.equals(getString(R.string.no_track)))
                this.setTrackTitle(this.audioService.getCurrentTitle());

            String text = "";
            int position = this.audioService.getProgress();
            // getProgress returns -1 when no position is available, shown as 0 and "0:00".
            // Durations use the same -1 convention below.
            if (position != -1)
            {
                this.progressBar.setProgress(position);
                text = TimeFormatter.format(position);
            }
            else
            {
                this.progressBar.setProgress(0);
                text = "0:00";
            }
            this.setCurrentTimeText(text);

            duration = this.audioService.getDuration();

            text = "0:00";
            if (duration != -1)
                text = TimeFormatter.format(duration);
            this.setTotalTimeText(text);

            // progressUpdater reposts itself every 1000 ms while the service reports playing.
            if (this.audioService.isPlaying())
                this.progressBar.postDelayed(this.progressUpdater, 1000);
        }

        // Only user drags seek the service, and only when it holds the current playlist. The time
        // label follows the thumb in either case.
        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && Audioplayer_1591392161_5b60be2356.this.audioService != null)
                {
                    // Only seek when the service is playing the current playlist.
                    if (isPlayingCurrentPlaylist())
                        Audioplayer_1591392161_5b60be2356.this.audioService.seekTo(progress);

                    Audioplayer_1591392161_5b60be2356.this.setCurrentTimeText(TimeFormatter.format(progress));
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

        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Background pass that brings the cache service's per-URL state in line with the playlist, and
     * with the service's current item when one is bound. The result is true when any state was
     * written, which makes onPostExecute redraw the list. It reads everything through the player
     * field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audioplayer_1591392161_5b60be2356 player;

        /**
         * Resolves its argument through getItemPath and reports whether that file exists. Without
         * a cache service or with an empty argument it returns false.
         */
        private boolean isCachedFile(String url)
        {
            boolean result = false;

            if (this.player.audioCacheService != null && url != null && url.length() > 0) {
                File file = new File(this.player.audioCacheService.getItemPath(url));
                result = file.exists();
            }

            return result;
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean result = false;

            if (this.player.currentPlaylist != null && this.player.audioCacheService != null)
            {
                // keepDownloaded decides whether completed downloads are kept. downloadQueued
                // decides whether QUEUED entries are restarted in the bound-service branch.
                boolean finishedMatch = CachePolicy.keepDownloaded();
                boolean queuing = CachePolicy.downloadQueued();

                // With no audio service only download completion is reconciled. The else branch
                // also resumes queued downloads and fixes the playing markers.
                if (this.player.audioService == null)
                {
                    int count = this.player.currentPlaylist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = this.player.currentPlaylist.getItem(i);

                        if (item != null)
                        {
                            String url = item.url;
                            if (this.player.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = this.player.audioCacheService.getItem(url);
                                // An unfinished DOWNLOADED entry becomes finished if the policy
                                // keeps downloads and the file exists, and is reset to NONE
                                // otherwise. A finished entry loses that flag unless both
                                // conditions hold.
                                if (!cacheItem.finished)
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (finishedMatch && this.isCachedFile(cacheItem.path))
                                            this.player.audioCacheService.setItemFinished(url, true);
                                        else
                                            this.player.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        result = true;
                                    }
                                }
                                else
                                {
                                    boolean delete = true;
                                    if (finishedMatch && this.isCachedFile(cacheItem.path))
                                        delete = false;

                                    if (delete)
                                    {
                                        this.player.audioCacheService.setItemFinished(url, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The current item matters only when the service plays this playlist.
                    // Otherwise AudioItem.empty() takes its place, so isCurrentItem compares
                    // against an empty item.
                    boolean keepCurrent = this.player.currentPlaylist.matches(this.player.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (keepCurrent)
                        currentItem = this.player.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = this.player.currentPlaylist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = this.player.currentPlaylist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.url;
                        boolean isCurrentItem = item.isSame(currentItem);
                        if (this.player.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = this.player.audioCacheService.getItem(url);

                            if (!cacheItem.finished)
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (finishedMatch && this.isCachedFile(cacheItem.path))
                                        this.player.audioCacheService.setItemFinished(url, true);
                                    else
                                        this.player.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    result = true;
                                }
                            }
                            else
                            {
                                boolean delete = true;
                                if (finishedMatch && this.isCachedFile(cacheItem.path))
                                    delete = false;

                                if (delete)
                                {
                                    this.player.audioCacheService.setItemFinished(url, false);
                                    result = true;
                                }
                            }

                            // The state is the one read before the updates above. A queued
                            // cacheable non-live item is downloaded again when the policy allows.
                            // A PLAYING or STREAMING marker on any item the service is not playing
                            // is downgraded to STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (queuing && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.source.isLive())
                                    this.player.audioCacheService.download(item.url);
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!keepCurrent || !isCurrentItem)
                                {
                                    this.player.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The service's current item is re-marked STREAMING or PLAYING while
                        // playing, or PAUSED while paused.
                        if (keepCurrent && isCurrentItem)
                        {
                            if (this.player.audioService.isPlaying())
                            {
                                if (this.player.audioService.isStreaming())
                                    this.player.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    this.player.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                result = true;
                            }
                            else if (this.player.audioService.isPaused())
                            {
                                this.player.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (this.player.currentPlaylist != null)
            {
                AudioCacheService service = this.player.audioCacheService;
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Boolean changed)
        {
            // onStop cancels the task, so a late result after that does not touch the list.
            if (this.isCancelled())
                return;

            if (changed && this.player.playlistView != null)
            {
                RecyclerView.Adapter adapter = this.player.playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible, which gives the
     * blinking time shown while paused. stopTimeBlink stops it and forces the label visible again.
     */
    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (Audioplayer_1591392161_5b60be2356.this.currentTimeView != null)
            {
                Audioplayer_1591392161_5b60be2356.this.currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * One-second poll of the playback position while playing. It stops itself when the service
     * stops playing and exits early if the service or seek bar reference is gone, for example
     * after onStop clears progressBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (Audioplayer_1591392161_5b60be2356.this.audioService == null)
                return;
            if (Audioplayer_1591392161_5b60be2356.this.progressBar == null)
                return;

            String text = "";
            int position = Audioplayer_1591392161_5b60be2356.this.audioService.getProgress();
            if (position != -1)
            {
                Audioplayer_1591392161_5b60be2356.this.progressBar.setProgress(position);
                text = TimeFormatter.format(position);
            }
            else
            {
                Audioplayer_1591392161_5b60be2356.this.progressBar.setProgress(position);
                text = "0:00";
            }
            Audioplayer_1591392161_5b60be2356.this.setCurrentTimeText(text);

            if (Audioplayer_1591392161_5b60be2356.this.audioService.isPlaying())
                Audioplayer_1591392161_5b60be2356.this.progressBar.postDelayed(
                        Audioplayer_1591392161_5b60be2356.this.progressUpdater, 1000);
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Does nothing until the time label has been looked up. Forcing it visible afterwards keeps
     * the blink from leaving it hidden.
     */
    private void stopTimeBlink()
    {
        if (this.timeBlinker != null && this.currentTimeView != null)
        {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives local broadcasts from the audio service. Every broadcast is ignored unless the
     * service holds the current playlist, so events for another list never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!Audioplayer_1591392161_5b60be2356.this.isPlayingCurrentPlaylist())
                return;

            if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");

                intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    // Preparing already counts as playing for the buttons, and the progress is
                    // reset so the new track starts from "0:00".
                    case Preparing:
                        if (Audioplayer_1591392161_5b60be2356.this.audioService != null)
                            setTrackTitle(Audioplayer_1591392161_5b60be2356.this.audioService.getCurrentTitle());
                        Audioplayer_1591392161_5b60be2356.this.updatePlayPauseButtons(true);
                        Audioplayer_1591392161_5b60be2356.this.stopTimeBlink();
                        if (Audioplayer_1591392161_5b60be2356.this.progressBar != null)
                            Audioplayer_1591392161_5b60be2356.this.progressBar.setProgress(0);
                        Audioplayer_1591392161_5b60be2356.this.setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        Audioplayer_1591392161_5b60be2356.this.updatePlayPauseButtons(true);
                        Audioplayer_1591392161_5b60be2356.this.stopTimeBlink();
                        break;

                    case Paused:
                        Audioplayer_1591392161_5b60be2356.this.updatePlayPauseButtons(false);
                        if (Audioplayer_1591392161_5b60be2356.this.timeBlinker != null)
                            Audioplayer_1591392161_5b60be2356.this.timeBlinker.start();
                        break;

                    // After a stop the title is blanked unless it already reads no_track.
                    case Stopped:
                        Audioplayer_1591392161_5b60be2356.this.resetProgress();
                        Audioplayer_1591392161_5b60be2356.this.updatePlayPauseButtons(false);
                        Audioplayer_1591392161_5b60be2356.this.stopTimeBlink();
                        if (Audioplayer_1591392161_5b60be2356.this.statusText != null &&
                                !Audioplayer_1591392161_5b60be2356.this.statusText.equals(
                                        getString(R.string.no_track)))
                            Audioplayer_1591392161_5b60be2356.this.setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Let the playlist adapter update the icons of the list items.
                RecyclerView.Adapter adapter = Audioplayer_1591392161_5b60be2356.this.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // SEEK_POSITION defaults to 0 when the extra is absent.
                if (Audioplayer_1591392161_5b60be2356.this.progressBar != null)
                {
                    int progress =
                            intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);

                    Audioplayer_1591392161_5b60be2356.this.progressBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");
                // An empty text means no track. A text that arrives while the service is stopped
                // is blanked, as in the Stopped branch, unless the title already reads no_track.
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (Audioplayer_1591392161_5b60be2356.this.audioService != null &&
                         Audioplayer_1591392161_5b60be2356.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         Audioplayer_1591392161_5b60be2356.this.statusText != null &&
                         !Audioplayer_1591392161_5b60be2356.this.statusText.equals(getString(R.string.no_track)))
                    trackTitle = "";
                Audioplayer_1591392161_5b60be2356.this.setTrackTitle(trackTitle);
            }
            else if ("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action))
            {
                // A message replaces the title; a broadcast without one leaves the title
                // unchanged.
                String errorMessage =
                        intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED swap in the playlist from the
     * manager's static slot and re-apply the user's modes. NOT_LOADED falls back to expanding from
     * resources. ERROR with ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playing = false;

            if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Note whether the service is playing the current playlist
                // before the playlist gets replaced.
                if (Audioplayer_1591392161_5b60be2356.this.audioService != null)
                    playing = Audioplayer_1591392161_5b60be2356.this.audioService.getPlaylist() == null ||
                            Audioplayer_1591392161_5b60be2356.this.audioService.getPlaylist().matches(
                                    Audioplayer_1591392161_5b60be2356.this.currentPlaylist);

                // Modes are read before replacing currentPlaylist, because getRepeatMode and
                // getShuffleMode fall back to it when preferences are missing.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist loadedList = Audioplayer_1591392161_5b60be2356_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null)
                {
                    Audioplayer_1591392161_5b60be2356.this.currentPlaylist = loadedList;
                    Audioplayer_1591392161_5b60be2356.this.currentPlaylist.repeatMode = oldRepeatMode;
                    Audioplayer_1591392161_5b60be2356.this.currentPlaylist.shuffleMode = oldShuffleMode;

                    Audioplayer_1591392161_5b60be2356.this.copyPlaylistState(
                            Audioplayer_1591392161_5b60be2356.this.currentPlaylist);
                    Audioplayer_1591392161_5b60be2356.this.refreshList();
                    Audioplayer_1591392161_5b60be2356.this.updateShuffleIndicator(getShuffleMode());
                    Audioplayer_1591392161_5b60be2356.this.updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back with the modes just applied to it.
                    savePlaylist();

                    // Points the service at the new object so the service and the list share one
                    // playlist instance.
                    if (playing)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (Audioplayer_1591392161_5b60be2356.this.audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState serviceState = audioService.getPlaybackState();

                        switch (serviceState)
                        {
                            case Paused:
                                if (timeBlinker != null)
                                    timeBlinker.start();
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
            else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Note whether the service is playing the current playlist
                // before the playlist gets replaced.
                if (Audioplayer_1591392161_5b60be2356.this.audioService != null)
                    playing = Audioplayer_1591392161_5b60be2356.this.audioService.getPlaylist() == null ||
                              Audioplayer_1591392161_5b60be2356.this.audioService.getPlaylist().matches(
                                      Audioplayer_1591392161_5b60be2356.this.currentPlaylist);

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1591392161_5b60be2356_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null)
                {
                    Audioplayer_1591392161_5b60be2356.this.currentPlaylist = expandedPlaylist;
                    Audioplayer_1591392161_5b60be2356.this.currentPlaylist.repeatMode = repeatMode;
                    Audioplayer_1591392161_5b60be2356.this.currentPlaylist.shuffleMode = shuffleMode;

                    Audioplayer_1591392161_5b60be2356.this.copyPlaylistState(
                            Audioplayer_1591392161_5b60be2356.this.currentPlaylist);
                    Audioplayer_1591392161_5b60be2356.this.refreshList();
                    Audioplayer_1591392161_5b60be2356.this.updateShuffleIndicator(getShuffleMode());
                    Audioplayer_1591392161_5b60be2356.this.updateRepeatIndicator(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                Audioplayer_1591392161_5b60be2356.this.hideRefreshAction();
            }
            else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra(
                        "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws if the status is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            Audioplayer_1591392161_5b60be2356.this.hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Publishes currentPlaylist through the manager's static slot, which must be set before
     * starting the service, and asks it to write the JSON file.
     */
    private void savePlaylist()
    {
        Intent save = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1591392161_5b60be2356_PlaylistManager.class);
        save.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", _PlaylistFile);
        Audioplayer_1591392161_5b60be2356_PlaylistManager.setLoadedPlaylist(this.currentPlaylist);
        startService(save);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    @Override
    public final void onItemClick(int pos)
    {
        // Negative positions are ignored.
        if (pos < 0)
            return;

        this.playTrack(pos);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-row menu. The group id encodes the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info) and the item id encodes the row position, which
     * onContextItemSelected decodes. Invalid positions add nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        if (this.currentPlaylist == null || !this.currentPlaylist.hasIndex(pos))
            return;

        AudioItem item = this.currentPlaylist.getItem(pos);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs a phone radio, matching the check in startRingtoneService.
        if (this.ringtoneEnabled && hasTelephony())
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        if (this.notificationEnabled)
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        if (this.alarmEnabled)
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        if (this.shareEnabled)
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as telephony present.
     */
    private boolean hasTelephony()
    {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;

        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        // MEDIA_MOUNTED means the storage is mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // PlaylistAdapter stores the position of the item in the id of the menu item.
        int pos = menuItem.getItemId();

        // -1 means no row position, so the base class handles the item.
        if (pos == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            case 1: // Ringtone
                if (this.ringtoneEnabled)
                {
                    // When settings are already writable the flow skips to the storage step.
                    // Otherwise the system settings screen comes first, and onActivityResult
                    // continues from there.
                    if (canWriteSettings())
                        requestStoragePermission(1, pos);
                    else
                        requestWriteSettingsPermission(1, pos);
                }
                break;

            case 2: // Notification sound
                if (this.notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(2, pos);
                    else
                        requestWriteSettingsPermission(2, pos);
                }
                break;

            case 3: // Alarm sound
                if (this.alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, pos);
                    else
                        requestWriteSettingsPermission(3, pos);
                }
                break;

            case 4: // Share
                if (this.shareEnabled)
                {
                    Intent sendIntent = null;

                    if (this.currentPlaylist != null)
                    {
                        AudioItem item = this.currentPlaylist.getItem(pos);
                        if (item != null)
                        {
                            // formatNowPlaying wraps its text in the listening_to format. The app
                            // title is used when the resulting text is empty.
                            String message = formatNowPlaying(item);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppInfo.appTitle(this, themeIndex));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            case 6: // Track info
                if (this.currentPlaylist != null)
                {
                    AudioItem item = this.currentPlaylist.getItem(pos);
                    if (item != null)
                    {
                        // The progress dialog's onPrepareDialog reads gettingTrackInfo and starts
                        // the lookup.
                        gettingTrackInfo = item;
                        showDialog(_DialogGetTrackInfo);
                    }
                }
                break;

            // Downloads an item and plays it once done. It builds the AudioService play intent
            // with the position, player type 0, playlist id, manager prefix and title, plus a
            // PendingIntent that reloads the saved playlist. The whole thing is wrapped in a
            // PendingIntent handed to the cache download. Live or non-cacheable items are skipped.
            case 11: // Download and play
            {
                if (this.currentPlaylist == null) break;
                AudioItem item = this.currentPlaylist.getItem(pos);
                if (item == null) break;
                if (!item.isCacheable() || item.source.isLive()) break;

                String title = item.title;
                // Separate codes from RequestCodes.next() are used for the two PendingIntents,
                // since PendingIntents with equal intents and the same code are reused by the
                // system.
                int autoPlayRC = RequestCodes.next();
                Intent intent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", pos);
                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", playlist.id);
                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1591392161_5b60be2356_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", title);
                Intent loadIntent = Audioplayer_1591392161_5b60be2356_PlaylistManager.createLoadIntent(
                        this, _PlaylistFile);

                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, autoPlayRC, intent, 0);

                if (autoplayIntent != null)
                {
                    // The bound cache service is called directly. Otherwise the same request
                    // travels as a DOWNLOAD intent carrying the autoplay PendingIntent.
                    if (this.audioCacheService != null)
                        this.audioCacheService.downloadFile(item.url, false, true, autoplayIntent);
                    else
                    {
                        Intent downloadIntent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(downloadIntent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                else
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
            }

            case 12: // Download
            {
                if (this.currentPlaylist == null) break;
                AudioItem downloadItem = this.currentPlaylist.getItem(pos);
                if (downloadItem == null) break;
                if (!downloadItem.isCacheable() || downloadItem.source.isLive()) break;

                // Plain download with no autoplay, sent directly or through a DOWNLOAD intent.
                if (this.audioCacheService != null)
                    this.audioCacheService.download(downloadItem.url);
                else
                {
                    Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", downloadItem.url);
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            case 13: // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (this.currentPlaylist != null && this.audioCacheService != null)
                {
                    AudioItem stopItem = this.currentPlaylist.getItem(pos);
                    if (stopItem != null)
                        this.audioCacheService.cancelDownload(stopItem.url);
                }
                break;

            case 14:
            case 15: // Play
                this.playTrack(pos);

                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;

            case 16: // Pause track
            {
                // Pause is sent only when the service holds this playlist and the row is playable,
                // with auto-play turned off first.
                if (this.audioService == null || this.currentPlaylist == null)
                    break;
                if (!this.currentPlaylist.matches(this.audioService.getPlaylist()) ||
                     !this.currentPlaylist.isPlayable(pos))
                    break;

                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPauseAction(), null,
                                    this, this.audioService.getClass());
                startService(intent);
                break;
            }

            case 17: // Stop track
            {
                // Same guards as pause, then the service's stop action.
                if (this.audioService == null || this.currentPlaylist == null)
                    break;
                if (!this.currentPlaylist.matches(this.audioService.getPlaylist()) ||
                    !this.currentPlaylist.isPlayable(pos))
                    break;

                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass());
                startService(intent);
                break;
            }

            case 18: // Restart track
            {
                if (this.audioService == null || this.currentPlaylist == null)
                    break;
                // Seeks to 0 when the service plays this row's playlist, and resets the stored
                // cache progress for the URL when the cache service is bound. The list is redrawn
                // if either happened.
                boolean refreshList = false;

                if (this.currentPlaylist.matches(this.audioService.getPlaylist()) &&
                    this.currentPlaylist.isPlayable(pos))
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    refreshList = true;
                }

                if (this.audioCacheService != null)
                {
                    this.audioCacheService.setItemProgress(this.currentPlaylist.getItemUrl(pos), 0);
                    refreshList = true;
                }
                if (refreshList)
                {
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }

            case 19: // Delete downloaded file
            {
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                if (this.currentPlaylist == null) break;

                AudioItem deleteItem = this.currentPlaylist.getItem(pos);
                if (deleteItem == null) break;

                if (this.audioCacheService != null)
                    this.audioCacheService.deleteFile(deleteItem.url);
                else
                {
                    Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", deleteItem.url);
                    startService(intent);
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true; unknown groups go to the base class in the default
        // case.
        return true;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int viewId = view.getId();

        // Play hands the current playlist to the service and starts its current index, or 0 when
        // there is no playlist.
        if (viewId == R.id.play)
        {
            if (this.audioService == null)
                return;
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startPosition = 0;

            Intent playIntent =
                    new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
            int index = 0;
            if (this.currentPlaylist != null)
                index = this.currentPlaylist.getCurrentIndex();
            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

            startService(playIntent);

            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
        else if (viewId == R.id.pause)
        {
            if (this.audioService != null)
            {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (this.audioService != null)
            {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service holds this playlist the step goes through the service. Otherwise
            // only the local selection moves, and the list is redrawn to show it.
            if (this.isPlayingCurrentPlaylist())
            {
                Intent backIntent = new Intent(this.audioService.getPreviousAction(), null, this,
                        this.audioService.getClass());
                startService(backIntent);
            }
            else if (this.currentPlaylist != null)
            {
                this.currentPlaylist.previous();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next)
        {
            if (this.isPlayingCurrentPlaylist())
            {
                Intent forwardIntent = new Intent(this.audioService.getNextAction(), null, this,
                        this.audioService.getClass());
                startService(forwardIntent);
            }
            else if (this.currentPlaylist != null)
            {
                this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (R.id.indicator_shuffle == viewId)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to ONE_TRACK
            // to ALL_TRACKS and back to OFF, each with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (R.id.indicator_repeat == viewId)
        {
            Playlist.RepeatMode mode = getRepeatMode();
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

    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1591392161_5b60be2356_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" argument.
        return libraryHelper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names for the parent check come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
    {
        // An opaque white background is not applied to the control bar. The body text colour is
        // always passed on, and white there triggers the theme lookup in applyToolbarTheme.
        if (backgroundColor != 0xFFFFFFFF)
        {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }

        this.applyToolbarTheme(bodyTextColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Shows the ad again in the content ad layout after the base class's delayed load.
        AdHelper.show(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The settings screen gives no useful result code, so write access is checked again. On
        // success the stored ringtone request continues to the storage-permission step.
        if (requestCode == _RequestChangeWriteSettings)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestItem != -1)
                    requestStoragePermission(pendingRequestCode, pendingRequestItem);
            } else
            {
                // User cancelled, dismiss the pending request.
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 mirror the ones used by requestStoragePermission. An empty grant array
        // means the prompt was cancelled. The pending request is cleared after any code.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar as an icon when visible and removed from the menu
        // otherwise.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is shown now that the item can be found.
        if (this.needRefresh)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.refreshPending)
                this.showRefreshAction();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();

            if (shuffleSubmenu != null)
            {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem menuItem = shuffleSubmenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();

            if (repeatSubmenu != null)
            {
                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem menuItem = repeatSubmenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view. Before the menu exists the request is remembered in
     * refreshPending and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
        }
        else
            this.refreshPending = true;
    }

    /**
     * Collapses the refresh action if present and drops any remembered request.
     */
    private void hideRefreshAction()
    {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.refreshPending = false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;

        switch (id)
        {
            // The track-info layout is inflated into trackInfoView, which onPrepareDialog fills
            // each time the dialog is shown. Closing it by OK or cancel clears showingTrackInfo.
            case _DialogTrackInfo:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog alert = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                dlg = alert;
                break;

            case _DialogGetTrackInfo:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress dialog stops the running lookup, so its callbacks find
                // trackInfoTask null and gettingTrackInfo cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(_DialogGetTrackInfo);
                        }
                    }
                });
                dlg = progress;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Fills the track-info view from the trackInfo fields. Each of artist, album, year,
            // stream info and description has a heading, separator and text that are hidden
            // together when the value is null or empty.
            case _DialogTrackInfo:
                if (!this.showingTrackInfo || this.trackInfoView == null)
                    break;

                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    String oldTitle = null;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        oldTitle = this.trackInfoTitle;
                    else
                        oldTitle = getString(R.string.track_has_no_title);
                    text.setText(oldTitle);
                }

                View listItem = (View) this.trackInfoView.findViewById(R.id.artist_heading);
                View separator = (View) this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0)
                {
                    if (listItem != null)
                        listItem.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (listItem != null)
                        listItem.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                listItem = (View) this.trackInfoView.findViewById(R.id.album_heading);
                separator = (View) this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0)
                {
                    if (listItem != null)
                        listItem.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (listItem != null)
                        listItem.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                listItem = (View) this.trackInfoView.findViewById(R.id.year_heading);
                separator = (View) this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0)
                {
                    if (listItem != null)
                        listItem.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (listItem != null)
                        listItem.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                listItem = (View) this.trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = (View) this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0)
                {
                    if (listItem != null)
                        listItem.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (listItem != null)
                        listItem.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                listItem = (View) this.trackInfoView.findViewById(R.id.description_heading);
                separator = (View) this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null ||
                    this.trackInfoDescription.length() <= 0)
                {
                    if (listItem != null)
                        listItem.setVisibility(View.GONE);
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (listItem != null)
                        listItem.setVisibility(View.VISIBLE);
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            // Posted so the scroll runs after layout, restoring the offset saved
                            // in onSaveInstanceState. It happens only when a description is shown.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;

            case _DialogGetTrackInfo:
                final AudioItem item = this.gettingTrackInfo;

                // With nothing to look up, the dialog removal is posted so it runs after this
                // prepare call returns.
                if (item == null)
                {
                    // Nothing to look up; just dismiss the progress dialog.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audioplayer_1591392161_5b60be2356.this.removeDialog(_DialogGetTrackInfo);
                            }
                        });
                    }
                    break;
                }

                if (item.source.isLive())
                {
                    // A URL equal to lastBadHtml skips the network fetch and shows the dialog
                    // without stream data.
                    if (this.isNewBadHtml(item.url))
                    {
                        this.gettingTrackInfo = item;
                        StreamInfoTask.DownloadCallback shoutcastListener = new StreamInfoTask.DownloadCallback()
                        {
                            @Override
                            public void onInfo(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String message, int code)
                            {
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoTask = null;
                                            gettingTrackInfo = null;
                                            removeDialog(_DialogGetTrackInfo);
                                        }
                                    });
                                }
                            }
                        };

                        // Stored in trackInfoTask so cancelling the progress dialog or destroying
                        // the activity can stop it.
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.url);
                    }
                    else
                        showTrackInfo(item, ShoutcastInfo.none());

                    break;
                }

                this.gettingTrackInfo = item;
                TrackInfoCallback metadataListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(_DialogGetTrackInfo);
                                    // The metadata title is used when present, else the item's
                                    // title. A null info leaves album, artist and year empty.
                                    trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(_DialogTrackInfo);
                                }
                            });
                        }
                    }

                    public void onMetadataError(String message)
                    {
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(_DialogGetTrackInfo);
                                }
                            });
                        }
                    }
                };

                // Asset items are opened from the APK assets, with the playlist folder as a path
                // prefix when set. Example: folder "audio" and url "01.mp3" open "audio/01.mp3".
                // Other items are read by FileInfoTask from their URL.
                if (item.isAsset())
                {
                    AssetInfoTask metadataTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = metadataTask;

                    try
                    {
                        String url = item.url;
                        String folder = currentPlaylist.folder;
                        String assetName = url;
                        if (folder != null && !"".equals(folder))
                            assetName = folder + "/" + url;

                        AssetFileDescriptor fd = getAssets().openFd(assetName);
                        metadataTask.execute(fd);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (mainHandler != null)
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() { removeDialog(_DialogGetTrackInfo); }
                            });
                    }
                }
                else
                {
                    FileInfoTask metadataTask = new FileInfoTask(metadataListener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(item.url);
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set-up: inflates the control bar stub, wires the buttons and the list, restores dialog
        // and title state, reads the auto-play extra on a fresh start, then either requests the
        // playlist from the manager or builds it directly from resources.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audioplayer_1591392161_5b60be2356_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) keeps the inflated layout's own view ids, so the button lookups below
            // find the controls.
            stub.setInflatedId(-1);
            View stubImage = stub.inflate();
            if (stubImage == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) this.findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);

        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        if (themeIndex == -1)
            themeIndex = AppInfo.appTheme(this);

        boolean showTrackInfoFlag = false;
        // Restores the track-info snapshot and the spinner and refresh flags. A restored
        // gettingTrackInfo counts as a pending dialog.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfoFlag = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null)
                showTrackInfoFlag = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // Read only on a fresh start, so recreation after rotation does not replay the auto-play.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;

        // Skipped when the manager is already loading for this activity; its broadcast will
        // deliver the playlist instead.
        if (!Audioplayer_1591392161_5b60be2356_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.needsExpansion(
                    this, R.array.Audioplayer_1591392161_5b60be2356_track_types,
                    R.array.Audioplayer_1591392161_5b60be2356_track_files);

            if (this.playlistExpandable)
            {
                // The age limit is 0 when a track-info dialog is being restored, and one day
                // otherwise.
                long maxAge = 0;

                if (!showingTrackInfo && !showTrackInfoFlag)
                    maxAge = _OneDayMillis;

                this.needRefresh = true;
                this.loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = _Playlist;
                expander = expander.withResources(this,
                        R.array.Audioplayer_1591392161_5b60be2356_track_files,
                        R.array.Audioplayer_1591392161_5b60be2356_track_titles,
                        R.array.Audioplayer_1591392161_5b60be2356_track_descriptions,
                        R.array.Audioplayer_1591392161_5b60be2356_track_types);
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.currentPlaylist = expander.build();
                refreshList();
            }
        }
        else
        {
            // While a load is in progress, the flags are recomputed on a fresh start only, since
            // saved state already holds them. The spinner is shown if the manager is expanding.
            if (savedInstanceState == null)
                this.needRefresh = this.playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audioplayer_1591392161_5b60be2356_track_types,
                        R.array.Audioplayer_1591392161_5b60be2356_track_files);
            if (Audioplayer_1591392161_5b60be2356_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.show(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.lastRotation = display.getRotation();

        // Opaque white requests theme-derived colours for the control bar.
        this.applyToolbarTheme(0xFFFFFFFF);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved on every pause so restoreListPosition can return to the same rows.
        this.saveListPosition();

        this.configChanging = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When coming back to an expandable playlist, an EXPANDED status re-runs expansion and a
        // SAVED status reloads the file with the one-day limit.
        if (this.playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status =
                    Audioplayer_1591392161_5b60be2356_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                this.loadPlaylistWithMaxAge(_OneDayMillis);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent unless a bind is done or pending. The intent's player type
        // extra is 0.
        if (!this.serviceBound && !this.bindPending)
        {
            this.bindPending = true;
            Intent intent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered with the local broadcast manager only and are created
        // fresh after each onStop.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }

        // Brings the controls up to date with the current references before any broadcast arrives.
        this.updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless a save is already running.
        if (this.playlistExpandable &&
            !Audioplayer_1591392161_5b60be2356_PlaylistManager.isSaving(this))
            savePlaylist();

        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding here pairs with the bind in onStart.
        if (this.serviceBound)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // View references are dropped so updatePlayerUi and setTrackTitle look them up again.
        this.trackTitleView = null;
        this.progressBar = null;

        this.hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The dialog's scroll offset is read from the live view only while the dialog is showing;
        // otherwise it is not written.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onDestroy()
    {
        // A running metadata lookup is cancelled so its callback does not post into a destroyed
        // activity.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();

        // Refresh saves the list position and rebuilds the playlist from resources.
        if (id == R.id.refresh)
        {
            this.saveListPosition();
            this.expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off)
        {
            // The repeat items report handled only when a playlist exists.
            if (this.currentPlaylist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (this.currentPlaylist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (this.currentPlaylist != null)
            {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.share)
        {
            String message = "";

            // Share text comes from the service's current title plus the URL for named items.
            // Without a loaded track it is built from the playlist's current item, and the app
            // title is the last fallback.
            if (this.audioService != null && this.audioService.hasTrack())
            {
                String nowPlaying = this.audioService.getCurrentTitle();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, nowPlaying);
                AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                if (nowPlayingItem != null && nowPlayingItem.isNamed())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += nowPlayingItem.url;
                }
            }
            else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1)
            {
                AudioItem currentItem = this.currentPlaylist.getCurrentItem();
                message = this.formatNowPlaying(currentItem);
            }

            // Fall back to the app name when nothing is playing.
            if (message.length() == 0)
                message = getString(R.string.listening_to,
                        AppInfo.appTitle(this, themeIndex));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);

            handled = true;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    private boolean canWriteSettings()
    {
        // Before API level 23 apps always have this permission.
        boolean result = true;

        // Settings.System.canWrite exists from API level 23.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this))
            result = false;

        return result;
    }
}
