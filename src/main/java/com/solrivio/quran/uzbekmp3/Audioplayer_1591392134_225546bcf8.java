/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback through a bound AudioService and downloads through AudioCacheService. The
 * playlist is built at once from array resources or, when it needs expansion, is loaded, expanded
 * and saved by the Audioplayer_1591392134_225546bcf8_PlaylistManager service, which reports back
 * by local broadcasts to PlaylistManagerReceiver. Player state comes back the same way to
 * AudioServiceReceiver, which updates the seek bar, title and buttons; most controls act only
 * while isPlayingThisPlaylist holds. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the UI playlist and the service's playlist. Setting a ringtone passes through a
 * write-settings check and a storage-permission request, with pendingPermissionType and
 * pendingPermissionIndex carrying the request across those callbacks.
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

import com.solrivio.quran.uzbekmp3.AudioService.PlaybackState;
import com.solrivio.quran.uzbekmp3.Playlist.PlaylistExpander;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as item-click and context-menu listener for
 * PlaylistAdapter rows, so row clicks and long-press menus land in onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audioplayer_1591392134_225546bcf8 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   // Group IDs for context menu
   private static final int GROUP_SET_RINGTONE = 1;
   /**
    * The ringtone, notification and alarm group IDs (1, 2, 3) are also passed as
    * runtime-permission request codes by setRingtoneWithPermission, so onRequestPermissionsResult
    * switches on these same values; keep them distinct from
    * REQUEST_SYSTEM_WRITE_SETTINGS_PERMISSION (50).
    */
   private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
   private static final int GROUP_SET_ALARM_SOUND = 3;
   private static final int GROUP_SHARE = 4;
   private static final int GROUP_TRACK_INFO = 6;

   /**
    * Groups from 11 up are dispatched in onContextItemSelected like the others; for every group
    * the menu item ID carries the playlist position of the row.
    */
   private static final int GROUP_DOWNLOAD_TRACK = 11;
   private static final int GROUP_CACHE_TRACK = 12;
   private static final int GROUP_STOP_TRACK_DOWNLOAD = 13;
   private static final int GROUP_PLAY_TRACK = 14;
   private static final int GROUP_PLAY_TRACK_TEXT = 15;
   private static final int GROUP_PAUSE_TRACK = 16;
   private static final int GROUP_STOP_TRACK = 17;
   private static final int GROUP_RESET_TRACK = 18;
   private static final int GROUP_UNCACHE_TRACK = 19;

   /**
    * IDs for the managed-dialog API: showDialog creates the dialog once through onCreateDialog and
    * then runs onPrepareDialog on each showing, which is where the info fetch starts.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   private static boolean defaultFlag = true;
   /**
    * Shared by all instances; isParentReachable asks it about the "material" parent.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   // Constants
   private static final String PLAYLIST_ID = "Audioplayer_1591392134_225546bcf8/playlist_19";

   // Intent request codes
   private static final int REQUEST_SYSTEM_WRITE_SETTINGS_PERMISSION = 50;

   /**
    * -1 means not yet resolved; onCreate fills it from AppInfo.appTheme, and it is passed to
    * AppInfo.appTitle to build fallback share text.
    */
   int stationIndex = -1;
   private Playlist playlist; // Current playlist
   private boolean playlistExpandable; // Indicates whether playlist is expandable
   /**
    * Consumed, and reset to false, by onServiceConnected or refreshPlaylistView, whichever first
    * sees both the playlist and the service; onCreate clears it on each creation.
    */
   private boolean playFirstPending; // Indicates that the first track should be played once the playlist is ready
   /**
    * Null while the options menu has not been created or when the refresh action was removed;
    * startRefreshAnimation then records progressWhenReady instead of animating.
    */
   private MenuItem refreshMenuItem;

   protected LinearLayoutManager layoutManager;
   protected RecyclerView recyclerView;

   /**
    * Compared against a stream URL by isNewBadHtml and carried across recreation through the
    * "LastBad7Html" instance-state key.
    */
   volatile String lastBadHtml;

   // State saved when orientation changes
   private int pendingPermissionType = -1; // Used when we need to ask for permission to save a file
   /**
    * -1 in both pending fields means no ringtone request is waiting; they are set together and
    * cleared together by every path of the permission flow.
    */
   private int pendingPermissionIndex = -1; // Used when we need to ask for permission to save a file
   /**
    * Non-null while track info is being fetched; it is saved as a parcelable, so after recreation
    * onCreate marks hasState and the progress dialog shown again restarts the fetch.
    */
   AudioItem trackInfoItem;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Vertical scroll offset of the track-info description, read from the view in
    * onSaveInstanceState and reapplied in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Last text given to setTrackTitle, kept so the title survives recreation and so
    * refreshPlaybackUi and the Stopped handling can tell whether the no_track text is showing.
    */
   private String statusText;
   /**
    * True from the moment the track-info dialog is requested until it is dismissed with OK or
    * cancelled; onPrepareDialog fills the view only while it is set.
    */
   boolean showingTrackInfo;

   /**
    * The running metadata fetch (stream, asset or file task); cancelled when the progress dialog
    * is cancelled or the activity is destroyed.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Null until playerConnection connects; nearly every control path tests it before use.
    */
   private AudioService audioService = null;
   private PlayerType playerType = PlayerType.STREAM;
   private AudioCacheService audioCacheService = null;

   /**
    * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; showTrackInfoField and onPrepareDialog
    * look up the text fields inside it.
    */
   private View trackInfoView;

   private LocalBroadcastManager broadcastManager;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;
   private Toast toast = null;

   /**
    * Set when the refresh spinner was requested before refreshMenuItem existed, so
    * onCreateOptionsMenu can start it late; saved in instance state.
    */
   private boolean progressWhenReady;
   private boolean refreshNeeded; // Refresh (playlist expansion) action in menu is needed?
   /**
    * Both colours start as the same translucent white and are replaced in applyToolbarTheme once
    * the toolbar theme or swatch colour is known.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;
   private int toolbarColor;

   /**
    * These three flags gate both the context-menu entries added in onCreateItemContextMenu and the
    * handlers in onContextItemSelected; share is gated the same way by shareMenuEnabled.
    */
   private boolean ringtoneMenuEnabled = false;
   private boolean notificationMenuEnabled = false;
   private boolean alarmMenuEnabled = false;
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;

   /**
    * Tracks the cache-service binding; audioCacheService is used directly only where it is
    * non-null, otherwise requests go to the service by startService intents.
    */
   private boolean cacheBound;
   private boolean serviceBound = false; // Indicates whether the activity is currently bound to AudioService
   /**
    * Set before bindService so onStart does not bind a second time while a connection is still on
    * its way; cleared in onStop after unbinding.
    */
   private boolean bindPending = false;

   /**
    * Background reconciliation of cache states; onStop cancels it.
    */
   private CacheSyncTask cacheTask;
   private CacheConnection pendingCacheLoader;

   /**
    * Next visibility the blinker will give the current-time view; flipped on each blink.
    */
   private boolean titleBlinkVisible = false;
   /**
    * True only between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingConfig;
   private int displayRotation = -1;
   /**
    * Track index requested by the launching intent's "AutoPlayTrack" extra; -1 means none, and it
    * is reset to -1 once the track has been started.
    */
   private int autoPlayTrack = -1;

   /**
    * Created on the thread that builds the activity, so runnables posted from metadata callbacks
    * run on that thread, where dialogs may be shown.
    */
   private final Handler handler = new Handler();

   /**
    * Polls the service once a second while it is playing and mirrors its position on the seek bar
    * and current-time text; a progress of -1 shows "0:00".
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int trackPosition = audioService.getProgress();
               if (trackPosition != -1) {
                  seekBar.setProgress(trackPosition);
                  setCurrentTimeText(TimeFormatter.format(trackPosition));
               }
               else {
                  seekBar.setProgress(trackPosition);
                  setCurrentTimeText("0:00");
               }
               // Reschedules itself only while playing, so the polling stops on pause or stop and
               // refreshPlaybackUi restarts it on the next play; it also stops once onStop has
               // nulled seekBar.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   /**
    * Flashes the current-time text while playback is paused by toggling its visibility;
    * stopStatusBlink halts it and leaves the view visible.
    */
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });

   @Override
   public String[] getParentClassNamesArray() {
      // Class names of activities that can act as this one's parent, read from a string-array
      // resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Connection to AudioService; on connect it reconciles the UI playlist with the one the service
    * already holds and then performs any pending autoplay.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The binder exposes the service through serviceRef, and get() can give null, which is
         // why the later steps test audioService again.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         // Brings the controls up to date before any playlist merging, so a paused or playing
         // track of this playlist shows at once.
         refreshPlaybackUi();

         if (audioService != null && isPlayingThisPlaylist()) {
            PlaybackState playerState = audioService.getPlaybackState();
            if (playerState == PlaybackState.Paused) {
               if (blinker != null) {
                  blinker.start();
               }
            }
         }

         // Merge UI playlist with audio service playlist
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist, or an empty one, is given the UI playlist without
            // starting playback.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            }
            else {
               // When both hold the same playlist, the UI adopts the service's instance so the
               // current index and playback state are shared, and the adapter is pointed at that
               // instance too.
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

            // An explicit autoplay index wins over the play-first request; both are cleared so
            // refreshPlaylistView will not start playback a second time.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstPending = false;
            }
            else if (playFirstPending) {
               playTrack(0);
               playFirstPending = false;
            }
         }

         // Icons follow getShuffleMode and getRepeatMode, which prefer the values stored in
         // preferences over the playlist's own fields.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared here; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * On connection the service is first pointed at the shared "audio_cache.dat" file and only then
    * handed the activity-specific cache file to merge and delete.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         audioCacheService.switchFile("audio_cache.dat");
         audioCacheService.mergeAndDeleteFile("Audioplayer_1591392134_225546bcf8_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // Any pending cache loader is dropped along with the binding.
         pendingCacheLoader = null;
      }
   };

   /**
    * Builds "title (artist, album, year)" using only the non-empty parts, e.g. title "Fatiha",
    * artist "A", no album, year "2001" gives "Fatiha (A, 2001)"; with no title the URL is used,
    * and the result is then wrapped in the listening_to format string.
    */
   private String getNowPlayingText(AudioItem currentItem) {
      String title = "";
      if (currentItem != null) {
         String itemTitle = currentItem.title;
         if (itemTitle != null && itemTitle.length() > 0) {
            String metadataArtist = currentItem.artist;
            String metadataAlbum = currentItem.album;
            String metadataYear = currentItem.year;
            boolean hasArtist = metadataArtist != null && metadataArtist.length() > 0;
            boolean hasAlbum = metadataAlbum != null && metadataAlbum.length() > 0;
            boolean hasYear = metadataYear != null && metadataYear.length() > 0;
            // The parenthesis is added only when at least one of artist, album or year is present;
            // with none of them the bare title is kept.
            if (hasArtist || hasAlbum || hasYear) {
               title += itemTitle + " (";
               if (hasArtist) {
                  title += metadataArtist;
                  if (hasAlbum) {
                     title += ", " + metadataAlbum;
                  }
                  if (hasYear) {
                     title += ", " + metadataYear;
                  }
               }
               else if (hasAlbum) {
                  title += metadataAlbum;
                  if (hasYear) {
                     title += ", " + metadataYear;
                  }
               }
               else if (hasYear) {
                  title += metadataYear;
               }
               title += ")";
            }
            else {
               title = itemTitle;
            }
            // Named items also get their URL appended after a space, e.g. "Fatiha (A) " followed
            // by the URL.
            if (currentItem.isNamed()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += currentItem.url;
            }
         }
         else {
            String itemUri = currentItem.url;
            if (itemUri != null && itemUri.length() > 0) {
               title = currentItem.url;
            }
         }
      }
      // A null item, or one with neither title nor URL, still passes an empty string through the
      // format, so the returned text is the listening_to text around nothing.
      title = getString(R.string.listening_to, title);
      return title;
   }

   /**
    * requestCode is one of the ringtone, notification or alarm group IDs; it is stored with the
    * index before any dialog or permission request because those callbacks read the pending fields
    * rather than the arguments.
    */
   private void setRingtoneWithPermission(int requestCode, int items_index) {
      pendingPermissionType = requestCode;
      pendingPermissionIndex = items_index;
      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
         // When the system wants a rationale, a confirm dialog comes first: OK requests the
         // permission with pendingPermissionType as request code, while Cancel, another button or
         // back clears both pending fields.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Code to run after user responds to request is in onRequestPermissionsResult
                        ActivityCompat.requestPermissions(Audioplayer_1591392134_225546bcf8.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingPermissionIndex = -1;
               }
            });
            // Returns without clearing the pending fields, since onRequestPermissionsResult still
            // needs the index after the user answers.
            return;
         }
         else {
            // Code to run after user responds to request is in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
         return;
      }
      else {
         // We already have permission
         switch (requestCode) {
            case GROUP_SET_RINGTONE:
               setAsRingtone(items_index, RingtoneManager.TYPE_RINGTONE);
               break;
            case GROUP_SET_NOTIFICATION_SOUND:
               setAsRingtone(items_index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case GROUP_SET_ALARM_SOUND:
               setAsRingtone(items_index, RingtoneManager.TYPE_ALARM);
               break;
         }
      }
      pendingPermissionType = -1; // Clear pending permission
      pendingPermissionIndex = -1;
   }

   /**
    * The intent carries only the file name, so the playlist itself is handed over through the
    * static setCurrentPlaylist before the service starts; the service's answer arrives as a
    * PLAYLIST_SAVED broadcast.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.action.SAVE", null, this, Audioplayer_1591392134_225546bcf8_PlaylistManager.class);
      intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392134_225546bcf8_playlist.json");
      Audioplayer_1591392134_225546bcf8_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Asks the playlist manager to read the saved JSON playlist, passing maxAge in milliseconds;
    * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
    * PlaylistManagerReceiver expand the playlist instead.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.action.LOAD", null, this, Audioplayer_1591392134_225546bcf8_PlaylistManager.class);
      intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392134_225546bcf8_playlist.json");
      intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * True only for a non-null URL that differs from lastBadHtml; null gives false.
    */
   private boolean isNewBadHtml(String html) {
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * Fills the track-info fields from the item and the stream info; artist, album and year are
    * blanked on this path because only the metadata callback in onPrepareDialog supplies them.
    */
   private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
      // An empty info object is detected by identity with ShoutcastInfo.none(), not by its
      // content.
      if (info != null && info != ShoutcastInfo.none()) {
         String newLine = System.getProperty("line.separator");
         // A non-empty stream description is added under the title after two line separators;
         // otherwise the item title stands alone.
         trackInfoTitle = (info.getDescription().length() > 0) ? item.title + newLine + newLine + info.getDescription() : item.title;
         // The summary has five lines: online or offline (any non-zero onlineStatus counts as
         // online), current/total listeners, peak, maximum and bitrate.
         String summary = getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
         summary += getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + newLine;
         summary += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
         summary += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
         summary += getString(R.string.metadata_bitrate, info.bitrate);
         trackInfoShoutcast = summary;
      }
      else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Clears the task and item first so a state save no longer records a fetch in progress, then
    * posts the dialog work to handler so it runs on the activity's thread whatever thread delivers
    * the stream-info callback.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      trackInfoTask = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               // The progress dialog is removed before the info dialog is shown, so the two are
               // not on screen together.
               Audioplayer_1591392134_225546bcf8.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
               fillTrackInfo(item, info);
               // A fresh result starts the description at the top; only a restored dialog reuses a
               // saved offset.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewBadHtml(item.url);
            }
         });
      }
   }

   /**
    * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other mode
    * also reset the drawable and use the inactive tint.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      // Indicates whether tracks are shuffled
      ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to the UI playlist and to the service's playlist, updates the icon, stores
    * the mode name under "PLAYLIST_MODE" for readSavedShuffleMode, and toasts a non-empty message.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      Playlist copyUi = playlist;
      if (copyUi != null) {
         copyUi.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            copyUi.shuffle();
         }
      }
      Playlist copyService = audioService != null ? audioService.getPlaylist() : null;
      if (copyService != null) {
         copyService.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // The service copy is shuffled again only when it does not hold the same tracks as the
            // UI playlist; with no UI playlist it is shuffled unconditionally.
            boolean needsShuffle = playlist != null ? !copyService.isSameTracks(playlist) : true;
            if (needsShuffle) {
               copyService.shuffle();
            }
         }
      }
      updateShuffleIcon(mode);
      // commit writes synchronously, so the mode is stored before getShuffleMode is next called.
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one drawable with the active tint; OFF and unknown modes use
    * the plain repeat drawable with the inactive tint.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      // Indicates whether tracks will repeat
      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         switch (repeatMode) {
            case OFF:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Pushes the mode to the service and the UI playlist, updates the icon, stores the enum name
    * under "REPEAT_MODE" and toasts a non-empty message; each step is skipped when its target is
    * null.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      updateRepeatIcon(repeatMode);
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Request codes here are the group IDs passed by setRingtoneWithPermission; a cancelled request
    * arrives with empty grantResults and is treated as denied, and the pending fields are cleared
    * after any request code, including ones passed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case GROUP_SET_RINGTONE: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case GROUP_SET_NOTIFICATION_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case GROUP_SET_ALARM_SOUND: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingPermissionType = -1;
      pendingPermissionIndex = -1; // Clear pending permission
   }

   /**
    * Checks in order: external storage mounted, playlist present, index valid, item not a live
    * stream, and a ringtone request only on a device with telephony; only then does
    * SetRingtoneService receive the item, folder and ringtone type, and any earlier failure shows
    * a long toast.
    */
   private void setAsRingtone(int index, int ringtoneType) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem item = playlist.hasIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
               boolean isLiveStream = item.source.isLive();
               if (isLiveStream) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  Intent intent = new Intent(Audioplayer_1591392134_225546bcf8.this, SetRingtoneService.class);
                  intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", item);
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
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE makes this false.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   // Returns true if the cached file for the given URI exists
   private static boolean isCachedOnDisk(Audioplayer_1591392134_225546bcf8 activity, String uri) {
      // False when the cache service is not bound or the URI is null or empty; otherwise the cache
      // service maps the URI to a path and the file's existence decides.
      return activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(activity.audioCacheService.getItemPath(uri)).exists();
   }

   /**
    * The menu item ID is the playlist position and the group ID picks the action; an ID of -1 or
    * an unknown group goes to super, and every known group reports true even when its action was
    * skipped.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();
      if (index != (-1)) {
         int groupId = item.getGroupId();
         switch (groupId) {
            case GROUP_SET_RINGTONE: {
               // Android M and later need Settings.System write access first; without it a dialog
               // sends the user to system settings and onActivityResult resumes the request with
               // the stored group and index.
               if (ringtoneMenuEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(GROUP_SET_RINGTONE, index);
                  }
                  else {
                     showWriteSettingsDialog(GROUP_SET_RINGTONE, index);
                  }
               }
               break;
            }
            case GROUP_SET_NOTIFICATION_SOUND: {
               if (notificationMenuEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(GROUP_SET_NOTIFICATION_SOUND, index);
                  }
                  else {
                     showWriteSettingsDialog(GROUP_SET_NOTIFICATION_SOUND, index);
                  }
               }
               break;
            }
            case GROUP_SET_ALARM_SOUND: {
               if (alarmMenuEnabled) {
                  if (canWriteSettings()) {
                     setRingtoneWithPermission(GROUP_SET_ALARM_SOUND, index);
                  }
                  else {
                     showWriteSettingsDialog(GROUP_SET_ALARM_SOUND, index);
                  }
               }
               break;
            }
            // Shares plain text built by getNowPlayingText, falling back to the listening_to text
            // around the app title when that text is empty; missing playlist or item shows a toast
            // instead.
            case GROUP_SHARE: {
               if (shareMenuEnabled) {
                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem shareItem = playlist.getItem(index);
                     if (shareItem != null) {
                        String nowPlaying = getNowPlayingText(shareItem);
                        if (nowPlaying.length() == 0) {
                           nowPlaying = getString(R.string.listening_to, AppInfo.appTitle(this, stationIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            }
            // Only stores the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            case GROUP_TRACK_INFO: {
               AudioItem infoItem = playlist != null ? playlist.getItem(index) : null;
               if (infoItem != null) {
                  trackInfoItem = infoItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
               break;
            }
            // Downloads the track and plays it once done: a PLAY intent for AudioService, carrying
            // index, playlist source name, manager prefix, title and a PendingIntent to reload the
            // saved playlist, is wrapped in a PendingIntent that the cache service receives with
            // the download request.
            case GROUP_DOWNLOAD_TRACK: {
               if (playlist != null) {
                  AudioItem downloadItem = playlist.getItem(index);
                  if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive()) {
                     // Each PendingIntent takes its own RequestCodes.next() value, because the
                     // platform returns an existing PendingIntent for an equal intent with the
                     // same request code, and the earlier extras would then be reused.
                     int requestId = RequestCodes.next();
                     Playlist cacheUpdatePlaylist = playlist;
                     String artistAndTitle = downloadItem.title;
                     Intent serviceIntent = new Intent("com.solrivio.quran.uzbekmp3.audio.action.PLAY", null, this, AudioService.class);
                     serviceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
                     serviceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
                     if (cacheUpdatePlaylist != null) {
                        serviceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID", cacheUpdatePlaylist.sourceName);
                     }
                     serviceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591392134_225546bcf8_PlaylistManager.getPrefix());
                     if (artistAndTitle != null && !artistAndTitle.isEmpty()) {
                        serviceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE", artistAndTitle);
                     }
                     Intent loadIntent = Audioplayer_1591392134_225546bcf8_PlaylistManager.createLoadIntent(this, "Audioplayer_1591392134_225546bcf8_playlist.json");
                     serviceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                     PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, serviceIntent, 0);
                     if (autoplayIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the autoplay PendingIntent starts the service through the
                        // application context.
                        if (audioCacheService != null) {
                           audioCacheService.downloadFile(downloadItem.url, false, true, autoplayIntent);
                        }
                        else {
                           Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", downloadItem.url);
                           intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", true);
                           intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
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
            // Same download, but without an autoplay intent and with AUTOPLAY false, so the file
            // is only cached.
            case GROUP_CACHE_TRACK: {
               if (playlist != null) {
                  AudioItem downloadItem = playlist.getItem(index);
                  if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive()) {
                     if (audioCacheService != null) {
                        audioCacheService.download(downloadItem.url);
                     }
                     else {
                        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", downloadItem.url);
                        intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;
            }
            // Cancelling needs the bound cache service; when it is not bound nothing happens.
            case GROUP_STOP_TRACK_DOWNLOAD: {
               if (playlist != null && audioCacheService != null) {
                  AudioItem downloadItem = playlist.getItem(index);
                  if (downloadItem != null) {
                     audioCacheService.cancelDownload(downloadItem.url);
                  }
               }
               break;
            }
            // Both play groups start the track at the given index.
            case GROUP_PLAY_TRACK:
            case GROUP_PLAY_TRACK_TEXT: {
               playTrack(index);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
               break;
            }
            // Acts only when the service holds this playlist and the index is playable; the pause
            // intent names no track, so it pauses whatever the service is playing.
            case GROUP_PAUSE_TRACK: {
               if (audioService != null && playlist != null) {
                  boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                  boolean isQueued = isSamePlaylist ? playlist.isPlayable(index) : false;
                  if (isSamePlaylist && isQueued) {
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            }
            case GROUP_STOP_TRACK: {
               if (audioService != null && playlist != null) {
                  boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                  boolean isQueued = isSamePlaylist ? playlist.isPlayable(index) : false;
                  if (isSamePlaylist && isQueued) {
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;
            }
            // For this playlist the service seeks to 0 and the stored progress for the URL is
            // zeroed; for another playlist only the stored progress is zeroed, and only when the
            // cache service is bound; the list is redrawn when anything changed.
            case GROUP_RESET_TRACK: {
               if (audioService != null && playlist != null) {
                  boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                  boolean isChangingPlayingTrack = isSamePlaylist ? playlist.isPlayable(index) : false;
                  boolean invalidate = false;
                  if (isSamePlaylist && isChangingPlayingTrack) {
                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     invalidate = true;
                     if (audioCacheService != null) {
                        String itemId = playlist.getItemUrl(index);
                        audioCacheService.setItemProgress(itemId, 0);
                     }
                  }
                  else if (audioCacheService != null) {
                     String itemId = playlist.getItemUrl(index);
                     audioCacheService.setItemProgress(itemId, 0);
                     invalidate = true;
                  }
                  if (invalidate) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            // Deletes the cached file directly through a bound service, or by a DELETE intent
            // otherwise.
            case GROUP_UNCACHE_TRACK: {
               if (playlist != null) {
                  AudioItem downloadItem = playlist.getItem(index);
                  if (downloadItem != null) {
                     if (audioCacheService != null) {
                        audioCacheService.deleteFile(downloadItem.url);
                     }
                     else {
                        Intent intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI", downloadItem.url);
                        startService(intent);
                     }
                  }
               }
               break;
            }
            default: {
               return super.onContextItemSelected(item);
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Both buttons share one click listener, which tells them apart by the which argument; the
    * cancel listener covers back or a touch outside.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener dialogCancelListener) {
      AlertDialog.Builder confirm = new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, dialogClickListener)
         .setNegativeButton(android.R.string.cancel, dialogClickListener)
         .setOnCancelListener(dialogCancelListener);
      AlertDialog confirmDialog = confirm.create();
      confirmDialog.show();
   }

   /**
    * ringtoneType here receives the context-menu group ID, which is stored as
    * pendingPermissionType so onActivityResult can resume with setRingtoneWithPermission.
    */
   private void showWriteSettingsDialog(final int ringtoneType, final int items_index) {
      pendingPermissionType = ringtoneType;
      pendingPermissionIndex = items_index;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  // The package URI opens the system write-settings page for this app, and the
                  // answer returns through onActivityResult.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.solrivio.quran.uzbekmp3"));
                  // Code to run after user responds to request is in onActivityResult
                  startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS_PERMISSION);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingPermissionType = -1;
                  pendingPermissionIndex = -1;
                  break;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
         }
      });
   }

   /**
    * Inflates the music controls, wires the buttons and list, restores saved state, reads the
    * autoplay request, then sets the playlist up either from resources at once or through the
    * playlist manager.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audioplayer_1591392134_225546bcf8_activity_title);

      // The controls live in a ViewStub; with NO_ID as inflated ID the inflated root keeps the ID
      // from its own layout.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View stubInflated = stub.inflate();
         if (stubInflated == null) {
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
      // Fixed size lets the RecyclerView skip relayout when adapter content changes.
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (stationIndex == -1) {
         stationIndex = AppInfo.appTheme(this);
      }

      boolean hasState = false;
      // Keys here must match those written in onSaveInstanceState.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         // A fetch that was in progress counts as saved state and changes the playlist maxAge
         // below.
         if (trackInfoItem != null) {
            hasState = true;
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
            setTrackTitle(statusText);
         }
         progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Start playback of a track if requested in intent
      Intent intent = getIntent();
      // The autoplay extra is read only on a fresh start, so a rotation does not replay the track.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      playFirstPending = false;

      // When the manager is already loading, its broadcast will deliver the playlist; otherwise
      // this activity decides how to obtain one.
      if (!Audioplayer_1591392134_225546bcf8_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392134_225546bcf8_track_types, R.array.Audioplayer_1591392134_225546bcf8_track_files);
         if (playlistExpandable) {
            // Load saved playlist
            refreshNeeded = true;
            // A fresh start accepts a saved playlist up to one day old (24*60*60*1000 = 86,400,000
            // ms); when the info dialog or a fetch is being restored, 0 is passed instead.
            long maxAge = (!showingTrackInfo && !hasState) ? 24 * 60 * 60 * 1000 : 0;
            loadPlaylist(maxAge);
         }
         else {
            // Set up activity with playlist from array resources
            PlaylistExpander expander = new PlaylistExpander(this);
            expander.id = PLAYLIST_ID;
            PlaylistExpander arrayExpander = expander.withResources(this, R.array.Audioplayer_1591392134_225546bcf8_track_files, R.array.Audioplayer_1591392134_225546bcf8_track_titles, R.array.Audioplayer_1591392134_225546bcf8_track_descriptions, R.array.Audioplayer_1591392134_225546bcf8_track_types);
            arrayExpander.type = Playlist.PlaylistType.AUTOMATIC;
            arrayExpander.shuffleMode = getShuffleMode();
            arrayExpander.repeatMode = getRepeatMode();
            arrayExpander.source = this.getClass().getName();
            playlist = arrayExpander.build();
            refreshPlaylistView();
         }
      }
      else {
         // With a load running, only a fresh start recomputes expandability; a recreated activity
         // keeps the restored flags.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audioplayer_1591392134_225546bcf8_track_types, R.array.Audioplayer_1591392134_225546bcf8_track_files);
            refreshNeeded = playlistExpandable;
         }
         // Shows the spinner for an expansion that was already running.
         if (Audioplayer_1591392134_225546bcf8_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Hardware volume keys then adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.show(this, contentAdLayout);

      WindowManager wm = (WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 tells applyToolbarTheme to derive the colours from the toolbar theme.
      int typeColor = -1;
      applyToolbarTheme(typeColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Binds to AudioService and registers the three local receivers; each receiver field is null
    * while unregistered, so repeated starts register nothing twice, and onStop undoes all of it.
    */
   @Override
   public void onStart() {
      super.onStart();

      // Retrieve audio player preference
      playerType = PodcastPreferences.getPlayerType(this);

      if (serviceBound == false && bindPending == false) {
         bindPending = true;
         // The START action with player type 0 is the intent used to bind; BIND_AUTO_CREATE
         // creates the service if needed.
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
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
         }
      }

      // Controls are refreshed here too, since the service may have changed state while the
      // activity was stopped.
      refreshPlaybackUi(); // Make sure controls reflect current state
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Everything written here is read back in onCreate.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      if (trackInfoItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll position is read from the live view only while the info dialog is showing;
      // otherwise the last stored value is saved.
      if (showingTrackInfo && trackInfoView != null) {
         // Save vertical scroll position in case activity restarts while track info is still displayed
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
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * For expandable playlists, re-syncs with the manager after a restart: an EXPANDED status
    * triggers a new expansion and a SAVED status a reload accepting data up to one day old.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audioplayer_1591392134_225546bcf8_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            long maxAge = 24 * 60 * 60 * 1000; // 1 day
            loadPlaylist(maxAge);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // Saved state is restored in onCreate
   }

   /**
    * Marks that the activity is being recreated for a configuration change; onPause clears it.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The list scroll position is stored on every pause, so restoreListPosition can return to it.
    */
   @Override
   public void onPause() {
      super.onPause();
      saveListPosition();
      retainingConfig = false;
   }

   /**
    * Saves an expandable playlist unless a save is already running, cancels the cache task,
    * unbinds the service and unregisters the receivers.
    */
   @Override
   public void onStop() {
      super.onStop();

      if (playlistExpandable && !Audioplayer_1591392134_225546bcf8_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         bindPending = false;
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

      // Cached views are dropped so setTrackTitle and refreshPlaybackUi look them up again after a
      // restart; a pending progressRunnable also stops once seekBar is null.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   /**
    * Cancels an unfinished metadata fetch and drops the service reference before the base class
    * tears down.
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
   protected boolean isParentReachable() {
      // Delegates to the shared checker with the "material" key.
      return parentChecker.check(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * Only the write-settings request is handled: if access is now granted and a request is
    * pending, it moves on to the storage-permission step; otherwise the pending fields are
    * cleared.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case REQUEST_SYSTEM_WRITE_SETTINGS_PERMISSION:
            boolean permitted = canWriteSettings();
            if (permitted) {
               if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                  setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
               }
            }
            else {
               pendingPermissionType = -1;
               pendingPermissionIndex = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The share action is shown as an icon or removed, and the refresh action is kept only when
    * refreshNeeded; a spinner requested earlier starts here because refreshMenuItem now exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionEnabled) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // Show refresh action if playlist can be refreshed
      if (refreshNeeded) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressWhenReady) {
            startRefreshAnimation();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * A vibrant colour of -1 means none was found, so the controls background is left unchanged;
    * the icon colours are reapplied either way.
    */
   @Override
   protected void onToolbarSwatchReady(int vibrantColor, int typeColor) {
      // Update music controls background
      if (vibrantColor != (-1)) {
         toolbarColor = vibrantColor;
         final LinearLayout musicView = (LinearLayout) findViewById(R.id.music_controls);
         if (musicView != null) {
            musicView.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarTheme(typeColor);
   }

   /**
    * With typeColor -1 the active colour comes from the toolbar theme, if one resolves; the
    * inactive colour is a tinted variant of it, or equal to it when no theme resolves, in which
    * case both keep their previous values.
    */
   private void applyToolbarTheme(int typeColor) {
      if (typeColor == -1) {
         // Get a reference to the theme we will apply
         int resThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
         if (resThemeId != 0) {
            // Use primary color for active color if no type color is given
            Context themeStyleId = ThemeUtils.themedContext(this, resThemeId);
            typeColor = ThemeUtils.colorOf(themeStyleId);
            activeColor = typeColor;
         }
      }
      else {
         activeColor = typeColor;
      }

      inactiveColor = activeColor;

      int resThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
      if (resThemeId != 0) {
         Context themeStyleId = ThemeUtils.themedContext(this, resThemeId);
         inactiveColor = ThemeUtils.tinted(themeStyleId, activeColor);
      }

      ImageView playIcon = (ImageView) findViewById(R.id.play);
      if (playIcon != null) {
         playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
      if (pauseIcon != null) {
         pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleText = (TextView) findViewById(R.id.track_title);
      if (titleText != null) {
         titleText.setTextColor(activeColor);
      }

      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(activeColor);
      }

      ImageView prevIcon = (ImageView) findViewById(R.id.prev);
      if (prevIcon != null) {
         prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextIcon = (ImageView) findViewById(R.id.next);
      if (nextIcon != null) {
         nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null) {
         shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(activeColor);
      }
   }

   /**
    * Registers a base playlist with the manager, then asks it to expand that playlist from the
    * four resource arrays and save the result; the answer arrives as PLAYLIST_EXPANDED or an ERROR
    * broadcast, and the spinner runs until then.
    */
   private void expandPlaylist() {
      Intent serviceIntent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1591392134_225546bcf8_PlaylistManager.class);

      PlaylistExpander expander = new PlaylistExpander(this);
      expander.id = PLAYLIST_ID;
      expander.type = Playlist.PlaylistType.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.source = getClass().getName();

      Audioplayer_1591392134_225546bcf8_PlaylistManager.setCurrentPlaylist(expander.build());

      serviceIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591392134_225546bcf8_track_files);
      serviceIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591392134_225546bcf8_track_titles);
      serviceIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591392134_225546bcf8_track_descriptions);
      serviceIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591392134_225546bcf8_track_types);

      serviceIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", "Audioplayer_1591392134_225546bcf8_playlist.json");
      serviceIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(serviceIntent);
      startRefreshAnimation();
   }

   /**
    * Share prefers the service's current title, skipping the no_track text and adding the URL of
    * named items; without a service track it uses the UI playlist's current item, and it falls
    * back to the app title.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = false;
      Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
      switch (item.getItemId()) {
         case R.id.share:
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
               String trackTitle = audioService.getCurrentTitle();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                  nowPlaying = getString(R.string.listening_to, trackTitle);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isNamed()) {
                  if (nowPlaying.length() > 0) {
                     nowPlaying += " ";
                  }
                  nowPlaying += currentItem.url;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != (-1)) {
               nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.listening_to, AppInfo.appTitle(this, stationIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            return true;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         // The list position is saved before expanding, so refreshPlaylistView can scroll back
         // after the new playlist is set.
         case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            result = true;
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.goto_current_track:
            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               repeat = Playlist.RepeatMode.ALL_TRACKS;
               result = true;
               setRepeatMode(repeat, null);
            }
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               repeat = Playlist.RepeatMode.OFF;
               result = true;
               setRepeatMode(repeat, null);
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               repeat = Playlist.RepeatMode.ONE_TRACK;
               result = true;
               setRepeatMode(repeat, null);
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(actionIntent);
            }
            result = true;
            break;
      }
      // Items not handled here, or repeat choices made with no playlist, fall through to super.
      return result || super.onOptionsItemSelected(item);
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
    * reflects preferences even before a playlist exists.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null) {
         SubMenu subMenu = shuffleMenuItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null) {
         SubMenu subMenu = repeatMenuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int checkedId = R.id.repeat_mode_off;
            switch (mode) {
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
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Each entry's item ID is the row position, which onContextItemSelected reads back; the
    * ringtone entry also needs telephony.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null && playlist.hasIndex(position)) {
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int which) {
                     // OK and cancel both clear the flag, so a later recreation does not reopen
                     // the dialog.
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                     showingTrackInfo = false;
                  }
               })
               .create();
            break;
         case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and clears trackInfoItem, so a saved
            // state does not restart it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialogInterface) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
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

   // Shows or hides one heading/line/text group of the track info view; returns true if the text was shown
   private boolean showTrackInfoField(int headingId, int lineId, int textId, String text) {
      // Shows heading, separator line and text only for non-empty text; returns true only when the
      // text view was found and filled, which onPrepareDialog uses to decide on restoring the
      // scroll.
      View heading = trackInfoView.findViewById(headingId);
      View line = trackInfoView.findViewById(lineId);
      TextView textView = (TextView) trackInfoView.findViewById(textId);
      if (text != null && text.length() > 0) {
         if (heading != null) {
            heading.setVisibility(View.VISIBLE);
         }
         if (line != null) {
            line.setVisibility(View.VISIBLE);
         }
         if (textView != null) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
            return true;
         }
      }
      else {
         if (heading != null) {
            heading.setVisibility(View.GONE);
         }
         if (line != null) {
            line.setVisibility(View.GONE);
         }
         if (textView != null) {
            textView.setVisibility(View.GONE);
         }
      }
      return false;
   }

   /**
    * Runs on each showing: the info dialog is filled from the stored fields, while the progress
    * dialog starts the fetch that later shows the info dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               // An empty or null title shows the track_has_no_title text.
               titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
               // Restore scroll position of the description
               final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  // The scroll is posted so it runs after the dialog has laid out its content.
                  scrollView.post(new Runnable() {
                     @Override
                     public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO) {
         // Picks the fetcher: live streams use StreamInfoTask, asset items an AssetInfoTask on an
         // opened file descriptor, and everything else FileInfoTask with the URL; with no item the
         // progress dialog is just removed.
         final AudioItem item = trackInfoItem;
         if (item != null) {
            if (item.source.isLive()) {
               // A live URL that fails isNewBadHtml skips the network fetch and shows the info at
               // once with ShoutcastInfo.none().
               if (isNewBadHtml(item.url)) {
                  trackInfoItem = item;
                  StreamInfoTask.DownloadCallback shoutcastListener = new StreamInfoTask.DownloadCallback() {
                     @Override
                     public void onInfo(ShoutcastInfo info) {
                        showTrackInfo(item, info);
                     }
                  };
                  StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                  trackInfoTask = shoutcastTask;
                  shoutcastTask.execute(new String[]{item.url});
                  return;
               }
               showTrackInfo(item, ShoutcastInfo.none());
               return;
            }
            trackInfoItem = item;
            // Null tags give empty strings; an empty tag title falls back to the item title, and
            // the description always comes from the item.
            TrackInfoCallback metadataListener = new TrackInfoCallback() {
               @Override
               public void onTrackInfo(TrackInfo tags) {
                  String title = tags != null ? tags.title : "", artist = tags != null ? tags.artist : "";
                  String album = tags != null ? tags.album : "", year = tags != null ? tags.year : "";
                  trackInfoTask = null;
                  trackInfoItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                  trackInfoArtist = artist;
                  trackInfoAlbum = album;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
               }
            };
            if (item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
               trackInfoTask = assetTask;
               try {
                  String uri = item.url;
                  String folder = playlist.folder;
                  // Asset path joins folder and URL, e.g. folder "audio" and URL "a.mp3" give
                  // "audio/a.mp3"; a null or empty folder uses the URL alone.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               }
               catch (IOException e) {
                  e.printStackTrace();
                  trackInfoTask = null;
                  trackInfoItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public void run() {
                           removeDialog(DIALOG_GETTING_TRACK_INFO);
                           fillTrackInfo(item, null);
                           trackInfoScrollY = 0;
                           showingTrackInfo = true;
                           showDialog(DIALOG_TRACK_INFO);
                        }
                     });
                  }
                  return;
               }
            }
            FileInfoTask streamTask = new FileInfoTask(metadataListener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.url});
            return;
         }
         // Posted rather than done inline, so the removal runs after the current showDialog call
         // has finished.
         if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
               }
            });
         }
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.show(this, contentAdLayout);
   }

   /**
    * With the refresh item present the action view is expanded at once; otherwise the request is
    * recorded for onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progressWhenReady = false;
      }
      else {
         progressWhenReady = true; // Start refresh animation when refresh menu item is created
      }
   }

   /**
    * Clears the deferred flag even when no menu item exists, so a stale request is not replayed
    * later.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressWhenReady = false;
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
    * merge it into the service and redraw; LOADED also saves again and refreshes the controls,
    * NOT_LOADED falls back to expansion, and ERROR_EXPANDING stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the playlist is replaced, against the old UI playlist; a service
            // holding no playlist also counts.
            boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
            Playlist applyPlaylist = Audioplayer_1591392134_225546bcf8_PlaylistManager.getCurrentPlaylist();
            if (applyPlaylist != null) {
               playlist = applyPlaylist;
               // Stored preferences override whatever modes the loaded playlist carried.
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               mergeAppliedPlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               savePlaylist();

               if (playingThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               refreshPlaybackUi();
               if (audioService != null && isPlayingThisPlaylist()) {
                  PlaybackState playerState = audioService.getPlaybackState();
                  if (playerState == PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         }

         else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         }

         else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same adoption as for a loaded playlist, but without saving or refreshing the
            // controls; the spinner stops whether or not a playlist came back.
            boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
            Playlist applyPlaylist = Audioplayer_1591392134_225546bcf8_PlaylistManager.getCurrentPlaylist();
            if (applyPlaylist != null) {
               playlist = applyPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               mergeAppliedPlaylist(playlist);
               refreshPlaylistView();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (playingThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            stopRefreshAnimation();
         }

         else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }

         else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.broadcast.ERROR".equals(action)) {
            String pstatus = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");
            // valueOf throws IllegalArgumentException for a status name that is not a
            // PlaylistStatus constant.
            PlaylistStatus status = (pstatus != null) ? PlaylistStatus.valueOf(pstatus) : null;
            if (status != null) {
               switch (status) {
                  case ERROR_EXPANDING: {
                     stopRefreshAnimation();
                     break;
                  }
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
    * position and starts a pending autoplay; playback starts only when audioService.isActive() or
    * the service is paused on another playlist, and the request is cleared either way.
    */
   private void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }

      // Specify an adapter
      if (recyclerView.getAdapter() == null) {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591392134_225546bcf8);
         recyclerView.setAdapter(adapter);
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      restoreListPosition();

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && !playingThisPlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playFirstPending = false;
         }
         else if (playFirstPending) {
            boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && !playingThisPlaylist)) {
               playTrack(0);
            }
            playFirstPending = false;
         }
      }
   }

   /**
    * A named preferences file, readable from other activities, holding the shuffle and repeat
    * modes; list position uses this activity's own getPreferences instead.
    */
   private SharedPreferences getAudioPrefs() {
      return getSharedPreferences("com.solrivio.quran.uzbekmp3.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * readSavedRepeatMode returns OFF by default whenever preferences exist, so the playlist and
    * service fallbacks apply only when getAudioPrefs gives null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeat = readSavedRepeatMode();
      if (repeat == null) {
         if (playlist != null) {
            repeat = playlist.repeatMode;
         }
         else if (audioService != null) {
            repeat = audioService.getRepeatMode();
         }
         else {
            repeat = Playlist.RepeatMode.OFF;
         }
      }
      return repeat;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffle = readSavedShuffleMode();
      if (shuffle == null) {
         if (playlist != null) {
            shuffle = playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffle = audioService.getShuffleMode();
         }
         else {
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffle;
   }

   /**
    * valueOf throws if the stored name is no longer a RepeatMode constant.
    */
   private Playlist.RepeatMode readSavedRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null) {
         String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
      }
      return repeatMode;
   }

   private Playlist.ShuffleMode readSavedShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null) {
         // As with repeat mode, an absent key gives SEQUENTIAL, and an unknown stored name makes
         // valueOf throw.
         String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
      }
      return shuffleMode;
   }

   /**
    * Stores the first fully visible row, with -1 (none fully visible or an empty list) stored as
    * 0, plus the playlist's playback state and current index.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == (-1)) {
            index = 0;
         }

         String name = "listIndex";
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(name, index);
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
    * Scrolls to the stored row, or to row 0 when nothing was stored.
    */
   private void restoreListPosition() {
      String name = "listIndex";
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt(name, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Re-finds the seek bar; when the service is not on this playlist it resets every control to
    * the no-track state, otherwise it sets max, title, position and total time, restarts polling
    * while playing, and installs a fresh seek listener.
    */
   private void refreshPlaybackUi() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar == null) {
         return;
      }

      boolean activated = audioService != null && isPlayingThisPlaylist();
      if (activated) {
         seekBar.setEnabled(true);
      }
      else {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopStatusBlink();
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
         return;
      }

      if (audioService.hasTrack()) {
         seekBar.setMax(audioService.getDuration());

         // The service title replaces the shown title only when no title view is cached or the
         // no_track text is showing, so a now-playing or error text is kept.
         if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getCurrentTitle());
         }

         {
            int currentProgress = audioService.getProgress();
            String currentTime;
            if (currentProgress != -1) {
               seekBar.setProgress(currentProgress);
               currentTime = TimeFormatter.format(currentProgress);
            }
            else {
               seekBar.setProgress(0);
               currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);
         }

         {
            int duration = audioService.getDuration();
            String totalTime;
            if (duration != -1) {
               totalTime = TimeFormatter.format(duration);
            }
            else {
               totalTime = "0:00";
            }
            setTotalTimeText(totalTime);
         }

         if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
         }
      }

      else {
         seekBar.setProgress(0);
      }

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

         @Override
         public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
            // Only user drags act; seeking needs this playlist, but the time text follows the
            // thumb either way.
            if (fromUser && audioService != null) {
               if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progresValue);
               }

               String currentTime = TimeFormatter.format(progresValue);
               setCurrentTimeText(currentTime);
            }
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {

         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {

         }
      });
      // Reached only when the service is on this playlist, so audioService is non-null here.
      updatePlayButtons(audioService.isPlaying());
   }

   /**
    * Exactly one of play and pause is visible: pause only when playing this playlist, play
    * otherwise.
    */
   private void updatePlayButtons(boolean isPlaying) {
      boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playingThisPlaylist) {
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
         if (playingThisPlaylist) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private boolean isPlayingThisPlaylist() {
      // A null service playlist is passed to matches; the outcome there decides.
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         // Play hands the UI playlist to the service and starts it at the playlist's current
         // index, or at 0 with no playlist.
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int index = playlist != null ? playlist.getCurrentIndex() : 0;
               actionIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
               actionIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
               startService(actionIntent);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(actionIntent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(actionIntent);
            }
         }
         else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
               Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(actionIntent);
            }
            else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(actionIntent);
            }
            else {
               if (playlist != null) {
                  playlist.advance(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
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

   /**
    * Sets the UI cursor, then needs both an adapter item at the index and a bound service; it
    * gives the service this playlist and a PLAY intent for the index, and if not bound it binds
    * with that same intent and leaves the UI refresh to onServiceConnected.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
      if (audioItem != null && audioService != null) {
         // Make sure the service uses the playlist shown by the adapter
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoPlay(false);
         Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         actionIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", index);
         startService(actionIntent);
         // Dropping the cached title view makes refreshPlaybackUi replace the title with the
         // service's current one.
         trackTitleView = null;
         if (!serviceBound) {
            bindPending = true;
            bindService(actionIntent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
   }

   /**
    * Stores the text even when no view exists yet, so it is saved with instance state and can be
    * shown later.
    */
   private void setTrackTitle(String status) {
      statusText = status; // Saved with instance state
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(status);
      }
   }

   private void setCurrentTimeText(String timeText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   private void setTotalTimeText(String timeText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeText);
      }
   }

   /**
    * One Toast is reused, so rapid shuffle or repeat taps replace the text instead of queuing
    * toasts.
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

   private void stopStatusBlink() {
      // Does nothing until the current-time view has been looked up.
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Maps the three RingtoneManager types to label strings; any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeLabel(int type) {
      String typeLabel = null;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return typeLabel;
   }

   @Override
   public void onItemClick(int index) {
      // Negative positions, such as the -1 a RecyclerView uses for no position, are ignored.
      if (index < 0) {
         return;
      }
      playTrack(index);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Before Android M no special write-settings access exists, so it is treated as granted.
    */
   private boolean canWriteSettings() {
      boolean permitted;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         permitted = Settings.System.canWrite(this);
      }
      else {
         permitted = true;
      }
      return permitted;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      String type = "Audio";
      return type;
   }

   private static String getAnalyticsEventName() {
      // Evaluates to "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      String title = getString(R.string.Audioplayer_1591392134_225546bcf8_activity_title);
      return title;
   }

   private void mergeAppliedPlaylist(Playlist candidatePlaylist) {
      // Copy position and state from the service playlist to the UI playlist, then hand it to the service
      if (audioService != null && candidatePlaylist != null) {
         // A service with no playlist just receives the candidate; otherwise the current index and
         // playback state are carried over before handing it on.
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.reset();
            // If the service already holds the candidate itself, the index is not recomputed.
            // Only the player state is copied and the candidate replaces it in the service.
            if (servicePlaylist != candidatePlaylist) {
               // A different playlist in the service stops the merge without giving it the
               // candidate.
               if (!servicePlaylist.matches(candidatePlaylist)) {
                  return; // abandon merge
               }
               // The service's index is kept when it points at the item the service is playing;
               // otherwise the playing item is looked up in the candidate, first as an item and
               // then by URL, e.g. a stale index 3 with the item now at 5 gives 5.
               int scurrent = servicePlaylist.getCurrentIndex();
               if (scurrent == (-1) || !AudioItem.areSame(servicePlaylist.getItem(scurrent), audioService.getCurrentItem())) {
                  // Find position of the service's current track in the new playlist
                  AudioItem currentItem = audioService.getCurrentItem();
                  scurrent = (currentItem != null) ? candidatePlaylist.indexOf(currentItem) : (-1);
                  if (scurrent == (-1) && currentItem != null) { // fall back
                     scurrent = candidatePlaylist.indexOfUrl(currentItem.url);
                  }
               }
               // -1 or an out-of-range index leaves the candidate's own cursor as it was.
               if (candidatePlaylist.hasIndex(scurrent)) {
                  candidatePlaylist.setCurrentIndex(scurrent);
               }
            }
            candidatePlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(candidatePlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Walks the playlist in the background reconciling each item's cache state with the cache
    * policy and the service's playback, returning whether anything changed so onPostExecute can
    * redraw the list.
    */
   final class CacheSyncTask extends AsyncTask {
      Audioplayer_1591392134_225546bcf8 M_activity;

      @Override
      protected Object doInBackground(Object[] results) {
         boolean updateUi = false;
         if (M_activity.playlist != null && M_activity.audioCacheService != null) {
            // Policy flags: keep finished downloads on disk, and download queued items ahead of
            // playback.
            boolean alwaysKeepFiles = CachePolicy.keepDownloaded();
            boolean preDownload = CachePolicy.downloadQueued();
            if (M_activity.audioService != null) {
               boolean playingThisPlaylist = M_activity.playlist.matches(M_activity.audioService.getPlaylist());
               // When another playlist is playing, items are compared against AudioItem.empty(),
               // so thisTrack stays false.
               AudioItem thisItem = playingThisPlaylist ? M_activity.audioService.getCurrentItem() : AudioItem.empty();
               // The loop checks isCancelled on each item, so cancel(true) in onStop ends it
               // early.
               for (int i = 0, count = M_activity.playlist.size(); i < count && isCancelled() == false; ++i) {
                  AudioItem audioItem = M_activity.playlist.getItem(i);
                  if (audioItem == null) continue;
                  String uri = audioItem.url;
                  boolean thisTrack = audioItem.isSame(thisItem);
                  if (M_activity.audioCacheService.hasItem(uri)) {
                     CacheItem cacheItem = M_activity.audioCacheService.getItem(uri);
                     // A finished item stays finished only if the policy keeps files and the
                     // cached file exists; otherwise it is marked unfinished.
                     if (cacheItem.finished == true) {
                        boolean saveItem = alwaysKeepFiles && isCachedOnDisk(M_activity, cacheItem.path);
                        if (!saveItem) {
                           M_activity.audioCacheService.setItemFinished(uri, false);
                           updateUi = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean saveItem = alwaysKeepFiles && isCachedOnDisk(M_activity, cacheItem.path);
                        if (saveItem) {
                           M_activity.audioCacheService.setItemFinished(uri, true);
                        }
                        else {
                           M_activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        updateUi = true;
                     }
                     CacheItem.CacheState state = cacheItem.state;
                     // Queued items start downloading under the pre-download policy, if cacheable
                     // and not live; items marked playing or streaming that are not this
                     // playlist's current track are set to STOPPED.
                     if (preDownload == true && state == CacheItem.CacheState.QUEUED) {
                        if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                           M_activity.audioCacheService.download(audioItem.url);
                        }
                     }
                     else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (playingThisPlaylist == false ||
                        thisTrack == false)) {
                        // Item is marked as playing but is not the current track of this playlist
                        M_activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                        updateUi = true;
                     }
                  }
                  // Track the status of the item that is currently playing
                  if (playingThisPlaylist && thisTrack) {
                     if (M_activity.audioService.isPlaying()) {
                        if (M_activity.audioService.isStreaming()) {
                           M_activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                        }
                        else {
                           M_activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        updateUi = true;
                     }
                     else if (M_activity.audioService.isPaused()) {
                        M_activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                        updateUi = true;
                     }
                  }
               }
            }
            else { // No audio service
               // Without a service only the finished and downloaded reconciliation runs; playback
               // states are left alone.
               for (int i = 0, count = M_activity.playlist.size(); i < count && isCancelled() == false; ++i) {
                  AudioItem audioItem = M_activity.playlist.getItem(i);
                  if (audioItem == null) continue;
                  String uri = audioItem.url;
                  if (M_activity.audioCacheService.hasItem(uri)) {
                     CacheItem cacheItem = M_activity.audioCacheService.getItem(uri);
                     if (cacheItem.finished == true) {
                        boolean saveItem = alwaysKeepFiles && isCachedOnDisk(M_activity, cacheItem.path);
                        if (!saveItem) {
                           M_activity.audioCacheService.setItemFinished(uri, false);
                          updateUi = true;
                        }
                     }
                      else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean saveItem = alwaysKeepFiles && isCachedOnDisk(M_activity, cacheItem.path);
                        if (saveItem) {
                           M_activity.audioCacheService.setItemFinished(uri, true);
                        }
                        else {
                           M_activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        updateUi = true;
                     }
                  }
               }
            }
         }
         else if (M_activity.playlist != null) {
            AudioCacheService service = M_activity.audioCacheService;
         }
         return updateUi;
      }

      @Override
      protected void onPostExecute(Object results) {
         Boolean updateUi = (Boolean)results;
         // Redraws only when the task was not cancelled and something changed.
         if (!isCancelled() && updateUi == true && M_activity.recyclerView != null) {
            RecyclerView.Adapter adapter = M_activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged(); // update entire list
            }
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Ignores every broadcast unless the service holds this playlist; state changes update the
    * controls per state and then redraw the list, while position, now-playing and error broadcasts
    * update single views.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean playingThisPlaylist = isPlayingThisPlaylist();
         if (playingThisPlaylist == false) return;
         if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
            intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown state name.
            PlaybackState state = PlaybackState.valueOf(stateName);
            switch (state) {
               // Preparing shows the pause button, stops the blink and resets position to "0:00"
               // before audio starts.
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getCurrentTitle());
                  }
                  updatePlayButtons(true);
                  stopStatusBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                }
                break;
               // Playing runs a full refresh, which also restarts the once-a-second position
               // polling.
               case Playing: {
                  refreshPlaybackUi();
                  updatePlayButtons(true);
                  stopStatusBlink();
                }
                break;
               // Paused shows play and starts the blink on the current time.
               case Paused: {
                  updatePlayButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                }
                break;
               // Stopped resets position and buttons, and blanks the title unless the no_track
               // text is showing.
               case Stopped: {
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayButtons(false);
                  stopStatusBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                }
                break;
               default:
                  break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

         else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action)) {
            // Jumps the seek bar and time text to the broadcast position, 0 when the extra is
            // missing.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               String currentTime = TimeFormatter.format(position);
               setCurrentTimeText(currentTime);
            }
         }

         else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");
            // Non-empty text is blanked when the service is stopped and a real title is showing;
            // empty or missing text becomes the no_track text.
            if (nowPlayingText != null && nowPlayingText.length() != 0) {
               PlaybackState state = audioService != null ? audioService.getPlaybackState() : null;
               if (state == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }
            else {
               nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);
         }

         else if ("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action)) {
         }

         else if ("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action)) {
            // The error message replaces the title; a missing message leaves the title unchanged.
            String errorMessage = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }
}
