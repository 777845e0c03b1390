/*
 * Runs an audio player screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, seek, skip, shuffle and repeat requests to a bound AudioService,
 * mostly by starting that service with action intents. Playback state comes back through app-local
 * broadcasts: AudioServiceReceiver updates the seek bar, buttons and title, and
 * PlaylistManagerReceiver swaps in a loaded or expanded playlist and hands it to the service
 * through syncServicePlaylist. The service binding and all receivers are set up in onStart and
 * torn down in onStop, so most paths check audioService for null before using it. Shuffle and
 * repeat modes are read from shared preferences before the playlist's own fields. Context menu
 * entries set a ringtone, notification or alarm sound after a write-settings and storage
 * permission chain; they also share an item, show a track info dialog, or manage cached downloads.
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

public class Audioplayer_1591392066_dbdf2194ae extends AndromoActivity
                              implements View.OnClickListener,
                                         PlaylistAdapter.ItemClickListener,
                                         PlaylistAdapter.ContextMenuListener
{
  /**
   * Each of these three receivers is created and registered in onStart only while the field is
   * null, and is unregistered and set back to null in onStop. A null field therefore means the
   * receiver is not registered, and a repeated onStart never registers a second copy.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Obtained once in onCreate. All receiver registration and removal goes through it, so the
   * broadcasts handled here stay inside the app process rather than going system-wide.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Looked up in onCreate from R.id.recycler. Several receivers and click handlers call getAdapter
   * on it without a null check, so it has to be assigned before any broadcast or click can arrive.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The playlist this screen shows. PlaylistManager load and expand results replace it wholesale,
   * and on connect it is replaced by the service's object when the two match. It stays null until
   * onCreate builds it or one of those paths runs.
   */
  private Playlist playlist;

  /**
   * Display rotation read in onCreate; -1 means it has not been read.
   */
  private int rotation = -1;
  /**
   * While a sound-setting permission flow is open, pendingIndex holds the request type (1
   * ringtone, 2 notification, 3 alarm) and pendingAction holds the track position. Both return to
   * -1 when the flow completes, is declined, or is cancelled.
   */
  private int pendingIndex = -1;
  private int pendingAction = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra. It is played as soon as both the
   * service and the playlist exist, either in onServiceConnected or in refreshList, and is then
   * reset to -1 so it plays only once.
   */
  private int autoPlayTrack = -1;
  /**
   * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared again
   * in onPause.
   */
  private boolean retainingConfig;
  /**
   * When true and autoPlayTrack is -1, track 0 is started once the service and playlist are both
   * available. onCreate resets it to false.
   */
  private boolean pendingAutoPlay;

  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The last text passed to setTrackTitle. It is saved in the instance bundle so the title
   * survives recreation. Several handlers compare it with the no_track string to decide whether
   * the title may be overwritten or blanked.
   */
  private String statusText;
  private TextView titleView;

  /**
   * The view references below are found lazily with findViewById where they are used. onStop nulls
   * seekBar and titleView, so they are looked up again after the activity returns.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Background color handed to onToolbarSwatchReady and painted onto the controls bar.
   */
  private int toolbarSwatch;

  /**
   * Created on first use by showToast and then reused, so each new message replaces the text of
   * one Toast object rather than building another.
   */
  private Toast toast = null;

  /**
   * Tints for the transport buttons (selected) and the mode indicators (unselected). Both start
   * with the same value, and applyToolbarTheme recomputes them from the toolbar theme or swatch.
   */
  private int selectedTint = 0xdfffffff;
  private int unselectedTint = 0xdfffffff;

  // Track info
  private View trackInfoView;
  /**
   * The trackInfo fields hold the text for dialog 2. showTrackInfo fills them, onPrepareDialog
   * copies them into the view, and onSaveInstanceState and onCreate carry them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The item whose info is being fetched while progress dialog 3 is shown. If it is non-null when
   * state is saved, onCreate restores it. It is cleared when the info arrives, when the asset open
   * fails, or when the dialog is cancelled.
   */
  AudioItem pendingTrackItem;
  /**
   * True from showTrackInfo until the info dialog is confirmed or cancelled. If it is true when
   * onCreate runs, the playlist load is started with a max age of 0.
   */
  boolean showingTrackInfo;

  /************************************************************************
   * Member:      trackInfoTask
   * Description: async task that reads track info
   ************************************************************************/
  TrackInfoTask trackInfoTask;

  /**
   * Compared with an item URL by isNewBadHtml and carried through the bundle under the
   * LastBad7Html key. Declared volatile so that a write on one thread is visible to reads on
   * another.
   */
  volatile String lastBadHtml;

  // Accent color
  int accentColor = -1;

  // Menu items
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation that was requested before refreshMenuItem existed;
   * onCreateOptionsMenu starts it once the item is created. It is saved across recreation under
   * StartProgressWhenActionReady.
   */
  private boolean refreshAnimating;
  /**
   * True when Playlist.needsExpansion reports that the track resources must be expanded by the
   * manager. It enables saving in onStop and reloading or re-expanding in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Decides whether the refresh item is kept in the options menu or removed.
   */
  private boolean needRefreshAction;
  /**
   * Cancelled and set to null in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * serviceBound follows the player connection callbacks. serviceBindRequested stops onStart and
   * playTrack from calling bindService a second time while a bind is still in flight. onStop
   * resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Set by the cache connection callbacks.
   */
  private boolean cacheServiceBound;

  /**
   * Feature switches for the context menu. When a flag is false, its entry is not added and
   * onContextItemSelected ignores its group.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;

  /**
   * shareAllowed gates the Share context entry and its handler. shareMenuVisible keeps the share
   * action in the options menu or removes it.
   */
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;

  /**
   * Taken from the binder in onServiceConnected and cleared in onDestroy, not in onStop.
   * Broadcasts and clicks can arrive before binding completes, so most uses test it for null
   * first.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Dropped when the cache service disconnects.
   */
  private CacheConnection cacheStatus;

  /**
   * Flipped on each blink tick so the current-time text alternates between visible and invisible
   * while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the no-argument constructor while the activity is being constructed, so it posts
   * to the main thread. Task callbacks use it to move dialog work there.
   */
  private final Handler handler = new Handler();
  /**
   * Blinker calls this repeatedly after start(). stopBlinking stops it and forces the view back to
   * VISIBLE, so the text never stays hidden when a blink ends on its invisible phase.
   */
  private Blinker blinker = new Blinker(new Runnable()
  {
    /***********************************************************************
     * Method:      Runnable.run
     * Description: Called by Blinker to blink the progress text
     ***********************************************************************/
    public void run()
    {
      // The time view is found lazily and may not exist yet when a blink tick fires.
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /***********************************************************************
   * Member:      progressTicker
   * Description: The seekbar's repeating task that updates the seekbar
   ***********************************************************************/
  private Runnable progressTicker = new Runnable()
  {
    // Runs once a second while audio plays. It reads the position from the service, moves the seek
    // bar and time text, and reschedules itself only while isPlaying is still true. Pausing or
    // stopping therefore ends the loop without an explicit removal.
    public void run()
    {
      if (audioService == null || seekBar == null)
        return;

      // getProgress returns -1 when no position is available; the else branch shows 0:00 for that
      // case.
      int currentTime = audioService.getProgress();

      if (currentTime != -1)
      {
        seekBar.setProgress(currentTime);
        setCurrentTimeText(TimeFormatter.format(currentTime));
      }

      else
      {
        // The -1 from the service is passed to the seek bar unchanged, while the label shows 0:00.
        seekBar.setProgress(currentTime);
        setCurrentTimeText("0:00");
      }

      // Posting through the seek bar puts the next tick on that view's queue. updateSeekBar posts
      // this same runnable when playback is active.
      if (audioService.isPlaying())
        seekBar.postDelayed(progressTicker, 1000);
    }
  };

  /************************************************************************
   * Class:       AudioCacheServiceReceiver
   * Description: Receives broadcasts from AudioCacheService
   ************************************************************************/
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    /**********************************************************************
     * Method:      onReceive
     * Description: Called when a broadcast has been received
     * Arguments:
     *   context    context in which the receiver is running
     *   intent     the intent being broadcast
     **********************************************************************/
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /************************************************************************
   * Class:       AudioServiceReceiver
   * Description: Receives broadcasts from AudioService
   ************************************************************************/
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**********************************************************************
     * Method:      onReceive
     * Description: Called when a broadcast has been received
     * Arguments:
     *   context    context in which the receiver is running
     *   intent     the intent being broadcast
     **********************************************************************/
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Every broadcast is dropped unless the service's playlist matches this screen's playlist,
      // so state from another player screen never changes these controls.
      String action = intent.getAction();

      // Ignore broadcasts if we're not the ones playing.
      if (!isPlayingThisPlaylist())
        return;

      // Service state has changed.
      if ("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED".equals(action))
      {
        AudioService.PlaybackState playbackState;
        // The state arrives as an enum constant name. valueOf below throws on null or on a name
        // that is not a PlaybackState constant.
        String stateName = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.STATE");
        intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

        playbackState = AudioService.PlaybackState.valueOf(stateName);

        switch (playbackState)
        {
          // Now playing
          case Playing:
            // Playing: resync the seek bar (which also starts the ticker), show the pause button,
            // and end any blinking.
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
          break;

          // Enter pause state
          case Paused:
            // Paused: show the play button and blink the current time to mark the pause.
            updatePlayPauseButtons(false);

            if (blinker != null)
              blinker.start();
          break;

          // Preparing to play
          case Preparing:
            // Preparing: show the new title at once and reset the position to zero. The pause
            // button is shown because playback is about to start.
            if (audioService != null)
              setTrackTitle(audioService.getCurrentTitle());

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTimeText("0:00");
          break;

          // Service stopped
          case Stopped:
            // onStop may have nulled the seek bar, so it is looked up again before being reset.
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);

            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTimeText("0:00");

            // Reset buttons
            updatePlayPauseButtons(false);

            // Kill blinker
            stopBlinking();

            // Clear the status unless it already shows "no track".
            if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
              setTrackTitle("");
          break;

          default:
          break;
        }

        // Update list
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // Every state change redraws the rows so that anything drawn from the playback state
        // follows the service.
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }

      // Playing position has changed
      else if ("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position uses the same units as the seek bar maximum, which updateSeekBar sets
          // from getDuration. A missing extra moves the bar to 0.
          int position = intent.getIntExtra("com.solrivio.quran.uzbekmp3.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }

      // "Now playing" text has changed.
      else if ("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlayingText = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.NOW_PLAYING_TEXT");

        // A non-empty text is blanked while the service is stopped and the title shows something
        // other than no_track. An empty or missing text becomes the no_track string.
        if (nowPlayingText != null && nowPlayingText.length() != 0)
        {
          if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              (!statusText.equals(getString(R.string.no_track))))
          {
            nowPlayingText = "";
          }
        }

        else
          nowPlayingText = getString(R.string.no_track);

        setTrackTitle(nowPlayingText);
      }

      // Track has changed.
      else if ("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED".equals(action))
      {
      }

      // Error!!
      else if ("com.solrivio.quran.uzbekmp3.broadcast.ERROR".equals(action))
      {
        // Errors replace the track title. A broadcast without a message leaves the title as it
        // was.
        String errorMessage =
          intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE");

        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /************************************************************************
   * Class:       PlaylistManagerReceiver
   * Description: Receives broadcasts from PlaylistManager
   ************************************************************************/
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**********************************************************************
     * Method:      onReceive
     * Description: Called when a broadcast has been received
     * Arguments:
     *   context    context in which the receiver is running
     *   intent     the intent being broadcast
     **********************************************************************/
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Playlist was loaded.
      if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        Playlist.RepeatMode oldRepeatMode;
        Playlist.ShuffleMode oldShuffleMode;
        // Computed before playlist is replaced. It is true when the service has no playlist or
        // holds one matching the old playlist, meaning the service should be given the new object.
        boolean isPlaying = (audioService != null) &&
                            ((audioService.getPlaylist() == null) ||
                            (audioService.getPlaylist().matches(playlist)));
        Playlist loadedPlaylist;

        // Save existing repeat mode and playlist from service.
        oldRepeatMode = getRepeatMode();
        oldShuffleMode = getShuffleMode();

        // The loaded playlist is read from a static slot in the manager, not from the intent
        // extras.
        loadedPlaylist = Audioplayer_1591392066_dbdf2194ae_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          // The newly loaded object takes over the shuffle and repeat modes that were in effect
          // before the load.
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;

          // syncServicePlaylist installs it in the service while keeping the service's current
          // track. The isPlaying branch below passes the same object to setPlaylist a second time.
          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Sets the manager's current playlist and starts a SAVE, so the loaded list is written
          // back to its JSON file.
          savePlaylist();

          if (isPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Rebuilds the seek bar and title, because whether this playlist matches the service's
          // may have changed.
          updateSeekBar();

          // A playlist that the service holds in a paused state restarts the blink that marks the
          // pause.
          if ((audioService != null) &&
              isPlayingThisPlaylist() &&
              (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            if (blinker != null)
              blinker.start();
          }
        }
      }

      // Playlist was not loaded.
      else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved copy was loaded, so the playlist is built from the track resources. The
        // EXPANDED and ERROR branches below handle the outcome.
        expandPlaylist();
      }

      // Playlist was expanded.
      else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Handled the same way as PLAYLIST_LOADED, except that nothing is saved here and the
        // refresh animation stops whether or not a playlist arrived.
        Playlist.RepeatMode oldRepeatMode;
        Playlist.ShuffleMode oldShuffleMode;
        boolean isPlaying = ((audioService != null) &&
                             ((audioService.getPlaylist() == null) ||
                              (audioService.getPlaylist().matches(playlist))));
        Playlist loadedPlaylist;

        // Save existing repeat mode and playlist from service.
        oldRepeatMode = getRepeatMode();
        oldShuffleMode = getShuffleMode();

        loadedPlaylist = Audioplayer_1591392066_dbdf2194ae_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = oldRepeatMode;
          playlist.shuffleMode = oldShuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (isPlaying)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshAnimation();
      }

      // Playlist was saved.
      else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }

      // Error!!
      else if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // This local shadows the statusText field, so the cached title text is left untouched.
        String statusText = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS");

        if (statusText != null)
        {
          // The status arrives as an enum name. Only ERROR_EXPANDING needs action: it ends the
          // refresh animation started by expandPlaylist.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);

          switch (status)
          {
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

  /************************************************************************
   * Method:      syncServicePlaylist
   * Description: Hand the supplied playlist to the service, keeping the
   *              service's current track and player state.
   ************************************************************************/
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing until the service is bound, or when there is no playlist to hand over.
    if (audioService == null || newPlaylist == null)
      return;

    // When the service already holds a playlist, the new object takes its current index and
    // playback state before replacing it. When it holds none, the new playlist is installed as it
    // is.
    Playlist servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null)
    {
      Playlist.reset();

      // Rebuilding the current index is needed only when the service holds a different copy of
      // the playlist; if the incoming playlist is a different one entirely, the service
      // keeps what it has.
      if (servicePlaylist != newPlaylist)
      {
        if (!servicePlaylist.matches(newPlaylist))
          return;

        // The service playlist's own index is trusted only when it points at the item the service
        // is actually playing. Otherwise the new playlist is searched by item and then by URL.
        // Example: service index 4, but the current item sits at position 2 of newPlaylist, so
        // index becomes 2.
        int index = servicePlaylist.getCurrentIndex();

        if (index == -1 ||
            !AudioItem.areSame(servicePlaylist.getItem(index),
                               audioService.getCurrentItem()))
        {
          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null)
          {
            index = newPlaylist.indexOf(currentItem);

            if (index == -1)
              index = newPlaylist.indexOfUrl(currentItem.url);
          }

          else
            index = -1;
        }

        // An index the new playlist does not contain, including -1, leaves its existing current
        // index unchanged.
        if (newPlaylist.hasIndex(index))
          newPlaylist.setCurrentIndex(index);
      }

      // Also runs when both references are the same object, so the playback state is copied from
      // the service whenever the service holds a playlist.
      newPlaylist.playbackState = audioService.getPlaybackState();
    }

    // Reached as well when the service had no playlist at all. startPosition is reset to 0 on
    // every handover.
    audioService.setPlaylist(newPlaylist);
    audioService.startPosition = 0;
  }

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    /***********************************************************************
     * Member:      onServiceConnected
     * Description: Called by Android to connect the player to the service.
     * Arguments:
     *   name       ComponentName of service
     *   service    the service IBinder
     ***********************************************************************/
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder carries a reference to the service. If serviceRef.get() yields null,
      // audioService stays null and the playlist steps below are skipped.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      // Refreshes the controls at once so they show whatever the service was already doing before
      // this screen bound to it.
      updateSeekBar();

      if ((audioService != null) &&
          isPlayingThisPlaylist() &&
          (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
      {
        if (blinker != null)
          blinker.start();
      }

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist;

        servicePlaylist = audioService.getPlaylist();

        // A missing or empty service playlist is replaced with this screen's playlist without
        // starting playback.
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          // Service does not yet have a playlist.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        else
        {
          // A matching service playlist is adopted, so both sides share one object and index
          // changes made by either are seen by the other. The adapter is pointed at the same
          // object.
          if (playlist.matches(servicePlaylist))
          {
            // This is the same playlist as before, but it might be
            // expanded now.
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }

        // A pending auto-play can run only now that the service exists. An explicit track from the
        // launch intent takes priority over the generic start at track 0.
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

      // The indicators refresh even when the playlist or the service is null, in which case they
      // use the fallback modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    /***********************************************************************
     * Member:      onServiceDisconnected
     * Description: Called by Android when the service connection has been
     *              lost.
     * Arguments:
     *   name       ComponentName of service
     ***********************************************************************/
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared here; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    /***********************************************************************
     * Member:      onServiceConnected
     * Description: Called by Android to connect the player to the cache
     *              service.
     * Arguments:
     *   name       ComponentName of service
     *   service    the service IBinder
     ***********************************************************************/
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // Uses the same binder pattern as the player connection. A null reference here would fail on
      // the next line.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;

      // Receives the shared cache file name and then the per-screen cache file name, in that
      // order.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteFile("Audioplayer_1591392066_dbdf2194ae_cache.dat");
    }

    /***********************************************************************
     * Member:      onServiceDisconnected
     * Description: Called by Android when the service connection has been
     *              lost.
     * Arguments:
     *   name       ComponentName of service
     ***********************************************************************/
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheServiceBound = false;
      cacheStatus = null;
    }
  };

  /************************************************************************
   * Class:       SetRingtoneReceiver
   * Description: Receives broadcasts from set ringtone service
   ************************************************************************/
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    /**********************************************************************
     * Method:      onReceive
     * Description: Called when a broadcast has been received
     * Arguments:
     *   context    context in which the receiver is running
     *   intent     the intent being broadcast
     **********************************************************************/
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Ringtone was set.
      if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }

      // Error!!
      else if ("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /***********************************************************************
   * Method:      getActivityTitleForAnalytics
   * Description: Given the current page, return the title to send to
   *              Analytics
   ***********************************************************************/
  @Override
  protected String getActivityTitleForAnalytics()
  {
    // Analytics use the same string resource as the toolbar title.
    return getString(
        R.string.Audioplayer_1591392066_dbdf2194ae_activity_title);
  }

  /***********************************************************************
   * Method:      getActivityTypeForAnalytics
   * Description: Given the current page, return the type to send to
   *              Analytics
   ***********************************************************************/
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /***********************************************************************
   * Method:      getAnalyticsEventName
   * Description: Return the Analytics event name for playlist space
   ***********************************************************************/
  private static String getAnalyticsEventName()
  {
    // Returns the lowercased activity type plus _event, which gives audio_event.
    String activityType = "Audio";
    return activityType.toLowerCase() + "_event";
  }

  /***********************************************************************
   * Member:      parentChecker
   * Description: Checks for parents
   ***********************************************************************/
  private static AndromoActivity.ParentChecker parentChecker =
    new AndromoActivity.ParentChecker();

  /**
   * A static flag set to true.
   */
  private static boolean ready = true;

  /**********************************************************************
   * Method:      getHandleCustomWindowColor
   * Description: Given the current page, return true if we handle the
   *              window swatch color ourselves.
   **********************************************************************/
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /***********************************************************************
   * Method:      isDetailActivity
   * Description: Return true if this is a detail activity.
   ***********************************************************************/
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /***********************************************************************
   * Method:      isParentReachable
   * Description: Return true if the parent of this node is available.
   ***********************************************************************/
  @Override
  protected boolean isParentReachable()
  {
    boolean parentReachable;
    String material = "material";
    // The check is delegated to the base activity's ParentChecker, which receives this activity
    // and the style name material.
    parentReachable = parentChecker.check(this, material);
    return parentReachable;
  }

  /***********************************************************************
   * Method:      isToolbarEnabled
   * Description: The toolbar is always enabled.
   ***********************************************************************/
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /***********************************************************************
   * Method:      getParentClassNamesArray
   * Description: Return an array of strings of this node's parent classes.
   ***********************************************************************/
  @Override
  public String[] getParentClassNamesArray()
  {
    String classes[];
    // The parent class names come from a string array resource rather than from code.
    classes = getResources().getStringArray(
        R.array.activity_000_classes);
    return classes;
  }

  /***********************************************************************
   * Method:      setContentView
   * Description: Set the layout of this activity.
   ***********************************************************************/
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /***********************************************************************
   * Method:      getRingtoneTypeName
   * Description: Return the string name of the ringtone type.
   ***********************************************************************/
  private String getRingtoneTypeName(int type)
  {
    // Maps a RingtoneManager type constant to its display string. Any other value throws
    // IllegalArgumentException, so callers must pass one of the three types.
    String name;
    int resId;

    switch (type)
    {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
      break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
      break;

      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
      break;

      default:
        throw new IllegalArgumentException("Invalid type: " +
            String.valueOf(type));
    }

    name = getString(resId);

    return name;
  }

  /***********************************************************************
   * Method:      onClick
   * Description: Called when a view has been clicked.
   * Arguments:
   *   view       view that has been clicked
   ***********************************************************************/
  @Override
  public void onClick(View view)
  {
    // A null view cannot be identified, so the click is ignored.
    if (view == null)
      return;

    // The view id picks the action: the transport buttons send commands to the service, and the
    // two indicators cycle the shuffle and repeat modes.
    int viewId = view.getId();

    // User clicked the play button.
    if (viewId == R.id.play)
    {
      // Play needs the bound service. The playlist is installed in it, and the PLAY intent starts
      // at the playlist's current index, or at 0 when there is no playlist.
      if (audioService == null)
        return;

      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      Intent intent = new Intent(audioService.getPlayAction(), null,
                                 this, audioService.getClass());
      intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX",
                      playlist != null ? playlist.getCurrentIndex() : 0);
      intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);
      startService(intent);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }

    // User clicked the pause button.
    else if (viewId == R.id.pause)
    {
      // Pause and stop use startService with the service's own action strings, so the service
      // receives them as started commands rather than direct method calls.
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
    }

    // User clicked the stop button.
    else if (viewId == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
    }

    // User clicked the prev button.
    else if (viewId == R.id.prev)
    {
      // When this playlist is the one playing, the service skips back. Otherwise only the local
      // playlist index moves and the list redraws, so the next Play press starts from the new
      // position.
      if (isPlayingThisPlaylist())
        startService(new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass()));

      else if (playlist != null)
      {
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }

      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    // User clicked the next button.
    else if (viewId == R.id.next)
    {
      // The same split as prev: the service skips forward when it plays this playlist; otherwise
      // the local index advances with the MANUAL reason and the rows redraw.
      if (isPlayingThisPlaylist())
        startService(new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass()));

      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }

      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    // User clicked the shuffle indicator.
    else if (viewId == R.id.indicator_shuffle)
    {
      // Turn on shuffle mode
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                       getString(R.string.audio_shuffle_is_on));

      // Turn off shuffle mode
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                       getString(R.string.audio_shuffle_is_off));
    }

    // User clicked the repeat indicator.
    else if (viewId == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step shows a toast
      // naming the new mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();

      switch (repeatMode)
      {
        // Repeat the current track
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
        break;

        // Repeat all tracks
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
        break;

        // Turn off repeat mode
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
        break;

        default:
        break;
      }
    }
  }

  /***********************************************************************
   * Member:      onItemClick
   * Description: Called when a playlist row has been clicked.
   * Arguments:
   *   position   position of the clicked item
   ***********************************************************************/
  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0)
      return;

    // playTrack sets the current index and sends PLAY. While the service is unbound, only the
    // index changes.
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /***********************************************************************
   * Member:      onCreateRowContextMenu
   * Description: Called before an item context menu is displayed.
   * Arguments:
   *   menu       menu being constructed
   *   position   position of item being selected
   ***********************************************************************/
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // Positions outside the playlist get no menu entries at all.
    if (playlist == null || (!playlist.hasIndex(position)))
      return;

    AudioItem item = playlist.getItem(position);

    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      // The group id encodes the action, and the item id carries the track position;
      // onContextItemSelected decodes both. Group 6 is track info, and it is added only when the
      // item exists.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);

    // The ringtone entry also requires a device with telephony, as reported by isCellularPhone.
    if (ringtoneAllowed && isCellularPhone())
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

    if (notificationAllowed)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

    if (alarmAllowed)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

    if (shareAllowed)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  /************************************************************************
   * Method:      onContextItemSelected
   * Description: Handle context menu item selection.
   ************************************************************************/
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    Intent intent = null;
    int menuItem = item.getItemId();

    // An item id of -1 carries no track position, so the selection goes straight to the base
    // class.
    if (menuItem == -1)
      return super.onContextItemSelected(item);

    // Groups 1 to 3 set a sound type, 4 shares, 6 shows info, 11 to 13 download or cancel, 14 to
    // 18 control playback and progress, and 19 deletes a cached file. Each acts on the item at the
    // position stored in the item id.
    int groupId = item.getGroupId();

    switch (groupId)
    {
      case 1:
        // A sound is set only after the write-settings grant. Without it, the settings screen is
        // offered first and the flow resumes in onActivityResult with request code 50.
        if (ringtoneAllowed)
        {
          if (canWriteSettings())
            requestRingtonePermission(1, menuItem);

          else
            requestWriteSettingsPermission(1, menuItem);
        }
      break;

      case 2:
        if (notificationAllowed)
        {
          if (canWriteSettings())
            requestRingtonePermission(2, menuItem);

          else
            requestWriteSettingsPermission(2, menuItem);
        }
      break;

      case 3:
        if (alarmAllowed)
        {
          if (canWriteSettings())
            requestRingtonePermission(3, menuItem);

          else
            requestWriteSettingsPermission(3, menuItem);
        }
      break;

      case 4:
        if (shareAllowed)
        {
          if (playlist != null)
          {
            // The share text comes from describeItem. The app-title fallback below applies if that
            // text comes back empty.
            AudioItem audioItem = playlist.getItem(menuItem);

            if (audioItem != null)
            {
              String shareText;

              shareText = describeItem(audioItem);

              if (shareText.length() == 0)
              {
                String appName = AppInfo.appTitle(this, accentColor);
                shareText = getString(R.string.listening_to, appName);
              }

              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }

            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }

          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

          if (intent != null)
            startActivity(intent);
        }
      break;

      case 6:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(menuItem);

          if (audioItem != null)
          {
            // Stores the item and shows dialog 3. onPrepareDialog for id 3 reads pendingTrackItem
            // and starts the fetch.
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
      break;

      case 11:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(menuItem);

          // Only cacheable, non-live items can be downloaded for later playback.
          if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
          {
            // Create pending intent for playing the file.
            int requestCode;
            PendingIntent playIntent;
            Playlist currentPlaylist;
            String title;

            // Each PendingIntent gets its own request code from RequestCodes.next, so the play and
            // load PendingIntents are not treated as the same intent and do not replace each
            // other.
            requestCode = RequestCodes.next();
            currentPlaylist = playlist;
            title = audioItem.title;

            // The PLAY intent carries the track index, playlist id, the manager's action prefix,
            // the title, and a PendingIntent that reloads this playlist. That makes it
            // self-contained when the cache service fires it after the download.
            Intent playServiceIntent = new Intent(
                "com.solrivio.quran.uzbekmp3.audio.action.PLAY",
                null, this, AudioService.class);

            playServiceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX",
                                       menuItem);
            playServiceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE",
                                       0);

            if (currentPlaylist != null)
              playServiceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_ID",
                                         currentPlaylist.id);

            playServiceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Audioplayer_1591392066_dbdf2194ae_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty())
              playServiceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.TITLE",
                                         title);

            Intent loadIntent = Audioplayer_1591392066_dbdf2194ae_PlaylistManager.createLoadIntent(
                this, "Audioplayer_1591392066_dbdf2194ae_playlist.json");

            playServiceIntent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            playIntent = PendingIntent.getService(this, requestCode,
                                                  playServiceIntent, 0);

            if (playIntent != null)
            {
              // A bound cache service downloads directly. Otherwise a DOWNLOAD intent starts the
              // service and passes the play PendingIntent as its autoplay action.
              if (audioCacheService != null)
              {
                audioCacheService.downloadFile(audioItem.url, false, true,
                                               playIntent);
              }

              else
              {
                // If cache service isn't started, start it and get it to
                // download the file.
                intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI",
                                audioItem.url);
                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY",
                    true);
                intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT",
                                playIntent);

                startService(intent);
              }

              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }

            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                .show();
            }
          }
        }
      break;

      case 12:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(menuItem);

          if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
          {
            // Without a bound cache service, a plain DOWNLOAD intent with autoplay off starts the
            // service, and the handler returns right away.
            if (audioCacheService == null)
            {
              // If cache service isn't started, start it.
              intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD",
                                  null,
                                  getApplicationContext(),
                                  AudioCacheService.class);

              intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI",
                              audioItem.url);
              intent.putExtra("com.solrivio.quran.uzbekmp3.extra.AUTOPLAY",
                  false);

              startService(intent);
              return true;
            }

            audioCacheService.download(audioItem.url);
          }
        }
      break;

      case 13:
        // Cancelling a download needs the bound cache service; without it the selection does
        // nothing.
        if (playlist != null && audioCacheService != null)
        {
          AudioItem audioItem = playlist.getItem(menuItem);

          if (audioItem != null)
            audioCacheService.cancelDownload(audioItem.url);
        }
      break;

      // Both groups start playback of the chosen track, just like a row click.
      case 14:
      case 15:
        playTrack(menuItem);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      break;

      case 16:
        if (audioService != null && playlist != null)
        {
          // Pause and stop act only when the service is playing this playlist and the chosen item
          // is playable. The command goes to the service as a whole, not to that track.
          if (playlist.matches(audioService.getPlaylist()) &&
              playlist.isPlayable(menuItem))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
            startService(intent);
          }
        }
      break;

      case 17:
        if (audioService != null && playlist != null)
        {
          if (playlist.matches(audioService.getPlaylist()) &&
              playlist.isPlayable(menuItem))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
            startService(intent);
          }
        }
      break;

      case 18:
        if (audioService != null && playlist != null)
        {
          // Reset progress: for the playlist the service is playing, the service seeks to 0 and
          // the cached saved progress is zeroed. For any other playlist, only the saved progress
          // is zeroed. The rows redraw only if one of these ran.
          boolean itemChanged = false;

          if (playlist.matches(audioService.getPlaylist()) &&
              playlist.isPlayable(menuItem))
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (audioCacheService != null)
              audioCacheService.setItemProgress(playlist.getItemUrl(menuItem), 0);

            itemChanged = true;
          }

          else if (audioCacheService != null)
          {
            // Reset the saved progress of the item
            audioCacheService.setItemProgress(playlist.getItemUrl(menuItem), 0);
            itemChanged = true;
          }

          if (itemChanged)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
      break;

      case 19:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(menuItem);

          if (audioItem != null)
          {
            // Delete follows the download pattern: an unbound cache service is started with a
            // DELETE intent and the handler returns, otherwise deleteFile is called directly.
            if (audioCacheService == null)
            {
              // If cache service isn't started, start it.
              intent = new Intent("com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE",
                                  null,
                                  getApplicationContext(),
                                  AudioCacheService.class);

              intent.putExtra("com.solrivio.quran.uzbekmp3.extra.FROM_URI",
                              audioItem.url);

              startService(intent);
              return true;
            }

            audioCacheService.deleteFile(audioItem.url);
          }
        }
      break;

      default:
        return super.onContextItemSelected(item);
    }

    // Every handled group returns true, even when its guards skipped the action.
    return true;
  }

  /************************************************************************
   * Method:      savePlaylist
   * Description: Save the current playlist
   ************************************************************************/
  private void savePlaylist()
  {
    // The playlist travels through the manager's static current-playlist slot, while the intent
    // carries only the file name.
    String filename = "Audioplayer_1591392066_dbdf2194ae_playlist.json";

    Intent intent = new Intent(
        "com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.action.SAVE",
        null,
        this,
        Audioplayer_1591392066_dbdf2194ae_PlaylistManager.class);

    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
    // The slot is filled before startService, so it is in place when the manager handles SAVE.
    Audioplayer_1591392066_dbdf2194ae_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /***********************************************************************
   * Class:       CacheSyncTask
   * Description: Task that synchronizes the cache states of the playlist
   *              items with the player and the cached files
   ***********************************************************************/
  final class CacheSyncTask extends AsyncTask
  {
    /***********************************************************************
     * Member:      owner
     * Description: Owner of this class
     ***********************************************************************/
    Audioplayer_1591392066_dbdf2194ae owner;

    /***********************************************************************
     * Method:      doInBackground
     * Description: Updates the cache state of every playlist item.
     *              Returns true if any state has changed.
     ***********************************************************************/
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Runs off the main thread. It walks every playlist item, reconciles the item's cache entry
      // with the file on disk and with the player's state, and returns whether anything changed.
      // It reads owner fields directly, so those can change during the walk.
      String uri;
      AudioItem track;
      boolean updated = false;
      // A local copy of the owner's playlist reference, so replacing owner.playlist does not
      // change the list being walked.
      Playlist playlist = owner.playlist;

      // Both a playlist and a bound cache service are needed. Otherwise nothing is checked and
      // false is returned.
      if (playlist != null && owner.audioCacheService != null)
      {
        boolean isCurrent;
        boolean isCurrentTrack;
        // With keepDownloaded off, every stored file counts as missing, so finished and downloaded
        // entries are reset below.
        boolean isCacheEnabled = CachePolicy.keepDownloaded();
        boolean isQueueCacheEnabled = CachePolicy.downloadQueued();
        AudioItem playingTrack;
        CacheItem cacheItem;
        CacheItem.CacheState cacheState;

        // See if the playing track is up to date
        if (owner.audioService != null)
        {
          // Player-state fixes apply only when the service is playing this playlist. Otherwise
          // playingTrack is AudioItem.empty().
          isCurrent = playlist.matches(owner.audioService.getPlaylist());
          playingTrack = isCurrent ? owner.audioService.getCurrentItem()
                                   : AudioItem.empty();

          int playlistLength = playlist.size();

          for (int i = 0; i < playlistLength; ++i)
          {
            // Ensure whether we were canceled.
            if (isCancelled())
              break;

            track = playlist.getItem(i);

            if (track == null)
              continue;

            uri = track.url;
            // isCurrentTrack compares the item with the service's current item through isSame.
            isCurrentTrack = track.isSame(playingTrack);

            // See if this item is in the cache.
            if (owner.audioCacheService.hasItem(uri))
            {
              // Get cache item.
              cacheItem = owner.audioCacheService.getItem(uri);

              // See if this is a cache item.
              if (cacheItem.finished)
              {
                // Cache item; see if it still exists.
                boolean exists = true;

                // A file counts as present only when caching is enabled and a non-empty stored
                // path, resolved through getItemPath, exists on disk. Every other case counts as
                // missing, and the finished flag is cleared.
                if (isCacheEnabled &&
                    owner.audioCacheService != null &&
                    cacheItem.path != null &&
                    cacheItem.path.length() > 0)
                {
                  // We have a valid filename.
                  String urlFile;

                  // See if output file exists.
                  urlFile = owner.audioCacheService.getItemPath(
                      cacheItem.path);
                  File file = new File(urlFile);
                  exists = file.exists();
                }

                else
                  exists = false;

                if (!exists)
                {
                  // File no longer exists.
                  owner.audioCacheService.setItemFinished(uri,
                      false);
                  updated = true;
                }
              }

              else
              {
                // Normal entry, see if it has been finished.
                cacheState = cacheItem.state;

                // A DOWNLOADED entry is promoted to finished when its file exists, and reset to
                // NONE otherwise. Either way the walk reports a change.
                if (cacheState == CacheItem.CacheState.DOWNLOADED)
                {
                  // See if file still exists.
                  boolean exists = true;

                  if (isCacheEnabled &&
                      owner.audioCacheService != null &&
                      cacheItem.path != null &&
                      cacheItem.path.length() > 0)
                  {
                    // We have a valid filename.
                    String urlFile;

                    // See if output file exists.
                    urlFile = owner.audioCacheService.getItemPath(
                        cacheItem.path);
                    File file = new File(urlFile);
                    exists = file.exists();
                  }

                  else
                    exists = false;

                  // If file still exists, mark it as cached.
                  if (exists)
                    owner.audioCacheService.setItemFinished(uri, true);

                  // Else set it to NONE.
                  else
                    owner.audioCacheService.setItemStatus(
                        uri, CacheItem.CacheState.NONE);

                  updated = true;
                }
              }

              // If we are pre-caching the queue, make sure queued
              // items are downloaded to cache.
              cacheState = cacheItem.state;

              // Queued items are downloaded only when queue pre-caching is enabled and the track
              // is cacheable and not live.
              if (isQueueCacheEnabled && cacheState == CacheItem.CacheState.QUEUED)
              {
                if (track.isCacheable() && !track.source.isLive())
                  owner.audioCacheService.download(track.url);
              }

              // If we are playing or streaming this track, but not current
              // track, set it to stopped.
              else if ((cacheState == CacheItem.CacheState.PLAYING ||
                        cacheState == CacheItem.CacheState.STREAMING) &&
                       (!isCurrent || !isCurrentTrack))
              {
                // A PLAYING or STREAMING mark on a track the service is not playing is lowered to
                // STOPPED. Example: track 3 was playing and the user moved to track 4, so track
                // 3's mark becomes STOPPED.
                owner.audioCacheService.setItemStatus(
                    uri,
                    CacheItem.CacheState.STOPPED);
                updated = true;
              }
            }

            // If the playing track needs to be marked, mark it now.
            if (isCurrent && isCurrentTrack)
            {
              // The current track is marked STREAMING or PLAYING while it plays, and PAUSED while
              // it is paused. A stopped current track keeps whatever mark it had.
              if (owner.audioService.isPlaying())
              {
                owner.audioCacheService.setItemStatus(uri,
                    (owner.audioService.isStreaming()) ?
                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                updated = true;
              }

              else if (owner.audioService.isPaused())
              {
                owner.audioCacheService.setItemStatus(uri,
                    CacheItem.CacheState.PAUSED);
                updated = true;
              }
            }
          }
        }

        // Audio service is not running.
        else
        {
          // Without the service, only the file checks run and no playback marks are changed.
          int playlistLength = playlist.size();

          for (int i = 0; i < playlistLength; ++i)
          {
            // Ensure whether we were canceled.
            if (isCancelled())
              break;

            track = playlist.getItem(i);

            if (track == null)
              continue;

            uri = track.url;

            // See if this item is in the cache.
            if (owner.audioCacheService.hasItem(uri))
            {
              // Get cache item.
              cacheItem = owner.audioCacheService.getItem(uri);

              // See if this is a cache item.
              if (cacheItem.finished)
              {
                // Cache item; see if it still exists.
                boolean exists = true;

                if (isCacheEnabled &&
                    owner.audioCacheService != null &&
                    cacheItem.path != null &&
                    cacheItem.path.length() > 0)
                {
                  // We have a valid filename.
                  String urlFile;

                  // See if output file exists.
                  urlFile = owner.audioCacheService.getItemPath(
                      cacheItem.path);
                  File file = new File(urlFile);
                  exists = file.exists();
                }

                else
                  exists = false;

                if (!exists)
                {
                  // File no longer exists.
                  owner.audioCacheService.setItemFinished(uri,
                      false);
                  updated = true;
                }
              }

              else
              {
                // Normal entry, see if it has been finished.
                cacheState = cacheItem.state;

                if (cacheState == CacheItem.CacheState.DOWNLOADED)
                {
                  // See if file still exists.
                  boolean exists = true;

                  if (isCacheEnabled &&
                      owner.audioCacheService != null &&
                      cacheItem.path != null &&
                      cacheItem.path.length() > 0)
                  {
                    // We have a valid filename.
                    String urlFile;

                    // See if output file exists.
                    urlFile = owner.audioCacheService.getItemPath(
                        cacheItem.path);
                    File file = new File(urlFile);
                    exists = file.exists();
                  }

                  else
                    exists = false;

                  // If file still exists, mark it as cached.
                  if (exists)
                    owner.audioCacheService.setItemFinished(uri, true);

                  // Else set it to NONE.
                  else
                    owner.audioCacheService.setItemStatus(
                        uri, CacheItem.CacheState.NONE);

                  updated = true;
                }
              }
            }
          }
        }
      }

      else if (owner.playlist != null)
      {
        AudioCacheService service = owner.audioCacheService;
      }

      // The boolean is autoboxed to a Boolean for onPostExecute.
      return updated;
    }

    /***********************************************************************
     * Method:      onPostExecute
     * Description: Refreshes the list if any cache state has changed.
     * Arguments:
     *   result     true if any cache state has changed
     ***********************************************************************/
    @Override
    protected final void onPostExecute(Object result)
    {
      // doInBackground always returns a boxed boolean, so this cast holds.
      Boolean updated = (Boolean)result;

      // The rows are redrawn only when a state changed and the task was not cancelled.
      if (!isCancelled())
      {
        if (updated)
        {
          RecyclerView.Adapter adapter;

          if (owner.recyclerView != null)
          {
            adapter = owner.recyclerView.getAdapter();

            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
      }
    }

    /***********************************************************************
     * Method:      onCancelled
     * Description: Called if the task is canceled.
     ***********************************************************************/
    @Override
    protected final void onCancelled()
    {
    }
  }

  /***********************************************************************
   * Member:      onCreate
   * Description: Called when the activity is first created. Restores the
   *              player state from the saved bundle.
   * Arguments:
   *   savedInstanceState
   *              saved state
   ***********************************************************************/
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Builds the controls, list and listeners, and restores dialog and title state from the
    // bundle. It then starts a playlist load, builds the playlist directly from resources, or, if
    // the manager is already busy, waits for it.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1591392066_dbdf2194ae_activity_title);

    // The controls layout is inflated into the stub. NO_ID leaves the inflated root with the id
    // from its own layout.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);

      View inflated = stub.inflate();

      if (inflated == null)
        stub.setVisibility(View.GONE);
    }

    // Buttons are wired to this activity's onClick, and any view missing from the layout is
    // skipped.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);

    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);

    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton button;

    button = (ImageButton)findViewById(R.id.prev);

    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton)findViewById(R.id.next);

    if (button != null)
      button.setOnClickListener(this);

    button =
      (ImageButton)findViewById(R.id.indicator_shuffle);

    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton)findViewById(R.id.indicator_repeat);

    if (button != null)
      button.setOnClickListener(this);

    // Initialize the RecyclerView.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    // Tells RecyclerView that adapter content changes do not change its own size, so it can skip
    // relaying out itself.
    recyclerView.setHasFixedSize(true);

    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);

    recyclerView.setLayoutManager(layoutManager);

    // Get default accent color if none has been set.
    if (accentColor == -1)
      accentColor = AppInfo.appTheme(this);

    // Restore state variables of this activity
    boolean gettingTrackInfo = false;

    if (savedInstanceState != null)
    {
      // Restore the "currently getting track info" flag
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The key LastBad7Html must match the key used in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A saved pending item means a track info fetch was in progress. gettingTrackInfo then sets
      // the playlist load's max age to 0 below.
      pendingTrackItem =
        (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

      if (pendingTrackItem != null)
        gettingTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      // Restores the title text; setTrackTitle also stores it back into statusText.
      if (statusText != null)
        setTrackTitle(statusText);

      // The StartProgressWhenActionReady key maps to refreshAnimating.
      refreshAnimating =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
        savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();

    // The auto-play track is read only on a fresh start, so recreating the activity does not
    // replay it.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // On a fresh launch, only autoPlayTrack can trigger auto-play.
    pendingAutoPlay = false;

    // If playlist has not loaded, start a task to load it;
    // otherwise, verify that the view is expanded.
    if (!Audioplayer_1591392066_dbdf2194ae_PlaylistManager.isLoading(this))
    {
      // needsExpansion checks the track type and file arrays. When expansion is needed, the
      // playlist arrives later from PlaylistManager and the refresh action is offered in the menu.
      playlistExpandable = Playlist.needsExpansion(this,
          R.array.Audioplayer_1591392066_dbdf2194ae_track_types,
          R.array.Audioplayer_1591392066_dbdf2194ae_track_files);

      if (playlistExpandable)
      {
        needRefreshAction = true;

        long maxAge;

        // If we are showing or getting track info, our data is up-to-date.
        if (gettingTrackInfo || showingTrackInfo)
          maxAge = 0L;

        else
          maxAge = 86400000L;

        // The max age is 86400000 ms, which is 24 hours, or 0 while track info is being fetched or
        // shown.
        startPlaylistLoad(maxAge);
      }

      else
      {
        // A playlist that needs no expansion is built here from the four track resource arrays,
        // using the same id that expandPlaylist uses.
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1591392066_dbdf2194ae/playlist_3";
        expander = expander.withResources(this,
            R.array.Audioplayer_1591392066_dbdf2194ae_track_files,
            R.array.Audioplayer_1591392066_dbdf2194ae_track_titles,
            R.array.Audioplayer_1591392066_dbdf2194ae_track_descriptions,
            R.array.Audioplayer_1591392066_dbdf2194ae_track_types);
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.source = this.getClass().getName();
        // refreshList then creates the adapter, and may start a pending auto-play if the service
        // is already bound.
        playlist = expander.build();

        refreshList();
      }
    }

    // If PlaylistManager is busy, store whether we are expanding.
    else
    {
      // While the manager is busy, expandability is recomputed only on a fresh start; after
      // recreation the values restored from the bundle stand.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.needsExpansion(this,
            R.array.Audioplayer_1591392066_dbdf2194ae_track_types,
            R.array.Audioplayer_1591392066_dbdf2194ae_track_files);
        needRefreshAction = playlistExpandable;
      }

      // An expansion already in progress is shown with the refresh animation, which is deferred if
      // the menu does not exist yet.
      if (Audioplayer_1591392066_dbdf2194ae_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Set the volume control stream type to STREAM_MUSIC.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Support legacy ad layout on an as-needed basis.
    LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
    // onDelayedAdLoad repeats this same call.
    AdHelper.show(this, ll);

    // Keep track of any rotation events.
    Display display =
        ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    // getRotation returns one of the Surface.ROTATION_ constants.
    if (display != null)
      rotation = display.getRotation();

    // Passing -1 makes applyToolbarTheme derive the tints from the toolbar theme.
    applyToolbarTheme(-1);
  }

  /***********************************************************************
   * Method:      onCreateDialog
   * Description: Creates the track info and "getting track info" dialogs.
   ***********************************************************************/
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 shows track info from the trackInfo fields, and dialog 3 is an indeterminate
    // progress dialog shown while that info is fetched. Other ids go to the base class.
    Dialog dialog;

    switch (id)
    {
      case 2:
        // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
              // Closing the dialog either way clears showingTrackInfo, so the next saved state
              // records it as closed.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
              showingTrackInfo = false;
            }
          })
          .create();
      break;

      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            // Cancelling the progress dialog while a fetch runs cancels the task and removes
            // dialog 3, so a fresh instance is built next time.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
      }
      break;

      default:
        dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  /***********************************************************************
   * Member:      updateSeekBar
   * Description: Update the seekbar and metadata based on the state of
   *              the player.
   ***********************************************************************/
  private void updateSeekBar()
  {
    // Looked up again on every call, because onStop nulls the reference.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      // See if we are playing this playlist.
      if (audioService != null && isPlayingThisPlaylist())
      {
        // Seeking is enabled only while the service is playing this playlist.
        seekBar.setEnabled(true);

        // If there is a track, get track position and length.
        if (audioService.hasTrack())
        {
          // Get maximum value/time.
          seekBar.setMax(audioService.getDuration());

          // Set title, if we don't already have one.
          if (titleView != null && statusText != null &&
              (!statusText.equals(getString(R.string.no_track))))
          {}

          else
            setTrackTitle(audioService.getCurrentTitle());

          // The title is taken from the service only when nothing meaningful is showing, that is,
          // when titleView or statusText is null or the status equals no_track.
          int currentTime = audioService.getProgress();

          // Set the current time into the seekbar.
          String formattedTime;

          // A -1 from getProgress or getDuration is shown as 0:00.
          if (currentTime != -1)
          {
            seekBar.setProgress(currentTime);
            formattedTime = TimeFormatter.format(currentTime);
          }

          else
          {
            seekBar.setProgress(0);
            formattedTime = "0:00";
          }

          setCurrentTimeText(formattedTime);

          int duration = audioService.getDuration();
          formattedTime = "0:00";

          if (duration != -1)
            formattedTime = TimeFormatter.format(duration);

          setTotalTimeText(formattedTime);

          // Starts the once-a-second ticker, which stops itself once playback ends.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressTicker, 1000);
        }

        else
          seekBar.setProgress(0);

        // Set up a change listener to detect scrubbing
        seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
              boolean fromUser)
          {
            // User drags seek the service only when it plays this playlist, but the time label
            // always follows the thumb. Calls from setProgress arrive with fromUser false and are
            // ignored.
            String formattedTime;

            // Only react to changes made by the user.
            if (fromUser && audioService != null)
            {
              // Let the player seek to the desired position
              if (isPlayingThisPlaylist())
                audioService.seekTo(progress);

              formattedTime = TimeFormatter.format(progress);
              setCurrentTimeText(formattedTime);
            }
          }

          // ignored notifications
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Update the buttons, based on playing status.
        updatePlayPauseButtons(audioService.isPlaying());
      }

      // Not playing; disable seek bar and set titles to default.
      else
      {
        // Not the active playlist: the controls are reset to an idle look and the rows are
        // redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /***********************************************************************
   * Method:      stopBlinking
   * Description: Stop the progress "blinker" from blinking
   ***********************************************************************/
  private void stopBlinking()
  {
    // Both the blinker and the view must exist. Forcing VISIBLE undoes a blink that stopped on its
    // hidden phase.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /***********************************************************************
   * Method:      setTrackTitle
   * Description: Set the text of the title field and cache the status.
   ***********************************************************************/
  private void setTrackTitle(String titleText)
  {
    // statusText is stored even when the view is missing, so later checks and the saved bundle
    // still see the text.
    statusText = titleText;

    // onStop and playTrack null titleView, which forces a fresh lookup here.
    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);

    if (titleView != null)
      titleView.setText(titleText);
  }

  /***********************************************************************
   * Member:      setCurrentTimeText
   * Description: Set the text of the current position view.
   ***********************************************************************/
  private void setCurrentTimeText(String timeText)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(timeText);
  }

  /***********************************************************************
   * Member:      setTotalTimeText
   * Description: Set the text of the total length view.
   ***********************************************************************/
  private void setTotalTimeText(String timeText)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);

    if (totalTimeView != null)
      totalTimeView.setText(timeText);
  }

  /************************************************************************
   * Method:      startPlaylistLoad
   * Description: Tell PlaylistManager to load the playlist.
   ************************************************************************/
  private void startPlaylistLoad(long maxAge)
  {
    Intent intent;
    String filename = "Audioplayer_1591392066_dbdf2194ae_playlist.json";

    // The file name and max age in milliseconds are passed as extras. The manager's reply comes
    // back through PlaylistManagerReceiver.
    intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audioplayer_1591392066_dbdf2194ae_PlaylistManager.class);

    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(intent);
  }

  /************************************************************************
   * Member:      expandPlaylist
   * Description: Called to start expanding the playlist.
   ************************************************************************/
  private void expandPlaylist()
  {
    Intent intent;
    Playlist.PlaylistExpander expander;
    String filename;

    filename = "Audioplayer_1591392066_dbdf2194ae_playlist.json";

    intent = new Intent(
        "com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        Audioplayer_1591392066_dbdf2194ae_PlaylistManager.class);

    // A playlist with this screen's id, type and modes, built without the resource arrays, goes
    // into the manager's static slot before EXPAND starts. The resource ids in the extras name the
    // arrays to expand from.
    expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audioplayer_1591392066_dbdf2194ae/playlist_3";
    expander.type = Playlist.PlaylistType.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.source = this.getClass().getName();
    Audioplayer_1591392066_dbdf2194ae_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audioplayer_1591392066_dbdf2194ae_track_files);
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audioplayer_1591392066_dbdf2194ae_track_titles);
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audioplayer_1591392066_dbdf2194ae_track_descriptions);
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audioplayer_1591392066_dbdf2194ae_track_types);
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
    // SAVE_AFTER_EXPANDING is passed as true, along with the same JSON file name used by
    // savePlaylist and startPlaylistLoad.
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    // The animation stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
    Audioplayer_1591392066_dbdf2194ae.this.startRefreshAnimation();
  }

  /************************************************************************
   * Method:      refreshList
   * Description: Refresh the contents of the playlist.
   ************************************************************************/
  private void refreshList()
  {
    if (recyclerView == null)
      return;

    // The adapter is created once, with this activity as context, row click listener and
    // context-menu listener. Later calls only swap the playlist.
    if (recyclerView.getAdapter() == null)
    {
      // Initialize adapter with layout.
      recyclerView.setAdapter(new PlaylistAdapter(
        this, this, this, playlist,
        R.layout.audio_list_row_audioplayer_1591392066_dbdf2194ae));
    }

    else
    {
      PlaylistAdapter adapter =
        (PlaylistAdapter)recyclerView.getAdapter();

      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // Scrolls to the row that saveListPosition stored in onPause.
    restoreListPosition();

    // Start a pending auto-play, if necessary.
    if (playlist != null && audioService != null)
    {
      boolean isCurrent;

      // A pending auto-play runs only if the service is stopped, or paused on another playlist, so
      // a paused position in this playlist is not replaced. autoPlayTrack is cleared even when
      // nothing plays.
      if (autoPlayTrack >= 0)
      {
        isCurrent = playlist.matches(audioService.getPlaylist());

        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ||
            (audioService.isPaused() && (!isCurrent)))
          playTrack(autoPlayTrack);

        autoPlayTrack = -1;
      }

      else if (pendingAutoPlay)
      {
        isCurrent = playlist.matches(audioService.getPlaylist());

        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ||
            (audioService.isPaused() && (!isCurrent)))
          playTrack(0);
      }

      else
        return;

      // Reached only after a pending auto-play was considered; the generic flag is cleared whether
      // or not a track started.
      pendingAutoPlay = false;
    }
  }

  /************************************************************************
   * Method:      getPlayerPreferences
   * Description: Get preferences for RepeatMode and ShuffleMode.
   ************************************************************************/
  private SharedPreferences getPlayerPreferences()
  {
    // A fixed preferences file name, not derived from this class, that holds the shuffle and
    // repeat modes.
    return Audioplayer_1591392066_dbdf2194ae.this.getSharedPreferences(
        "com.solrivio.quran.uzbekmp3.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /************************************************************************
   * Method:      getRepeatMode
   * Description: Get RepeatMode from existing playlist or preferences.
   ************************************************************************/
  private Playlist.RepeatMode getRepeatMode()
  {
    // The preference is checked first and yields OFF when no key is saved. The playlist, service
    // and OFF fallbacks run only when getSavedRepeatMode returns null.
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();

    if (repeatMode == null)
    {
      if (playlist != null)
        repeatMode = playlist.repeatMode;

      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();

      else
        repeatMode = Playlist.RepeatMode.OFF;
    }

    return repeatMode;
  }

  /************************************************************************
   * Method:      getShuffleMode
   * Description: Get ShuffleMode from existing playlist or preferences.
   ************************************************************************/
  private Playlist.ShuffleMode getShuffleMode()
  {
    // Same order as getRepeatMode, with SEQUENTIAL as the last fallback.
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

    if (shuffleMode == null)
    {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;

      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();

      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /************************************************************************
   * Method:      getSavedRepeatMode
   * Description: Get the saved repeat mode.
   ************************************************************************/
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPlayerPreferences();

    if (prefs != null)
    {
      // A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf
      // throw.
      String repeatModeName = prefs.getString("REPEAT_MODE",
        Playlist.RepeatMode.OFF.name());

      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }

    return repeatMode;
  }

  /************************************************************************
   * Method:      getSavedShuffleMode
   * Description: Get the saved shuffle mode.
   ************************************************************************/
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPlayerPreferences();

    if (prefs != null)
    {
      // Stored under PLAYLIST_MODE, the key setShuffleMode writes.
      String shuffleModeName = prefs.getString("PLAYLIST_MODE",
        Playlist.ShuffleMode.SEQUENTIAL.name());

      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
    }

    return shuffleMode;
  }

  /************************************************************************
   * Method:      restoreListPosition
   * Description: Scroll the list to the saved position.
   ************************************************************************/
  private void restoreListPosition()
  {
    // getPreferences uses this activity's own preferences file, separate from the player
    // preferences.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

    if (prefs != null)
    {
      // The default of 0 scrolls to the top when no position was saved.
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  /************************************************************************
   * Method:      saveListPosition
   * Description: Save the list position and the playlist state.
   ************************************************************************/
  private void saveListPosition()
  {
    if (layoutManager == null)
      return;

    // The first fully visible row is saved. -1, meaning no row is fully visible (for example an
    // empty list), is stored as 0.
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

        if (playlist != null)
        {
          // The playback state name and current index are stored alongside the scroll row.
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
      }
    }
  }

  /************************************************************************
   * Method:      isPlayingThisPlaylist
   * Description: Return true if this activity's playlist exists and is
   *              playing in the service.
   ************************************************************************/
  private boolean isPlayingThisPlaylist()
  {
    // The shared test for whether service broadcasts and transport actions belong to this screen.
    return (audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist()));
  }

  /***********************************************************************
   * Member:      updatePlayPauseButtons
   * Description: Show either the play or the pause button.
   *
   * Arguments:
   *   playing    true = playing
   ***********************************************************************/
  private void updatePlayPauseButtons(boolean playing)
  {
    // Playing counts only when the service plays this playlist, so playback of another playlist
    // shows Play here. Exactly one of the two buttons is visible when both exist.
    playing = playing && isPlayingThisPlaylist();

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);

    if (playButton != null)
    {
      if (playing)
        playButton.setVisibility(View.GONE);

      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);

    if (pauseButton != null)
    {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);

      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /***********************************************************************
   * Method:      playTrack
   * Description: Play the selected track.
   ***********************************************************************/
  private void playTrack(int trackNum)
  {
    // The index is set first, so the adapter lookup and the service's playlist agree on the track.
    if (playlist != null)
      playlist.setCurrentIndex(trackNum);

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;

    // The adapter supplies the item. A missing adapter or item, or an unbound service, leaves only
    // the index change.
    if (adapter != null)
      item = (AudioItem)adapter.getItem(trackNum);

    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null,
                                 this, audioService.getClass());

      intent.putExtra("com.solrivio.quran.uzbekmp3.extra.TRACK_INDEX", trackNum);

      startService(intent);

      // Forces setTrackTitle to find the title view again.
      titleView = null;

      // If the service is not bound, it is bound with the same PLAY intent, and onServiceConnected
      // refreshes the controls. Otherwise they refresh now.
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      else
        updateSeekBar();
    }
  }

  /************************************************************************
   * Method:      onBackPressed
   * Description: Called when the back button has been pressed.
   ************************************************************************/
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /***********************************************************************
   * Method:      setRingtoneFromItem
   * Description: Sets the selected track as the ringtone.
   ***********************************************************************/
  private void setRingtoneFromItem(int trackNum, int ringtoneType)
  {
    // Make sure the storage device is available.
    if (!isExternalStorageMounted())
    {
      String ringtoneTypeName;
      String msg;

      // Each failure path shows a toast and returns. The checks run in order: storage, playlist,
      // item, live stream, telephony for the ringtone type.
      ringtoneTypeName = getRingtoneTypeName(ringtoneType);
      msg = getString(
          R.string.unable_to_set_no_external_storage,
          ringtoneTypeName);
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      return;
    }

    // Make sure we have a playlist
    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;

    // See if we have a selected item.
    if (playlist.hasIndex(trackNum))
      item = playlist.getItem(trackNum);

    // Make sure we have an item
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    // If the specified track is a stream, tell the user we
    // can't do that.
    if (item.source.isLive())
    {
      String ringtoneTypeName;
      String msg;

      ringtoneTypeName = getRingtoneTypeName(ringtoneType);
      msg = getString(
          R.string.unable_to_set_live_stream,
          ringtoneTypeName);
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      return;
    }

    // Setting a ringtone requires a phone.
    if (!isCellularPhone() &&
        ringtoneType == RingtoneManager.TYPE_RINGTONE)
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    // The item, the playlist folder and the RingtoneManager type go to SetRingtoneService. Its
    // result comes back as a RINGTONE_SET or ERROR broadcast.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);

    startService(intent);
  }

  /***********************************************************************
   * Member:      onSaveInstanceState
   * Description: Saves the current player state to the bundle.
   *
   * Arguments:
   *   outState   dictionary in which to save state
   ***********************************************************************/
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Every key written here is read back in onCreate, so the two key lists must change together.
    super.onSaveInstanceState(outState);

    // Save pending track item if we are getting track info
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);

    // Save the last bad HTML page.
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is captured only while the info dialog is open; otherwise TrackInfoScrollY
    // is not written.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction",
                        needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable",
                        playlistExpandable);
    outState.putString("StatusText",
                       statusText);
  }

  /************************************************************************
   * Method:      onCreateOptionsMenu
   * Description: Connect to the Android options menu.
   ************************************************************************/
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean menuShown = false;
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // When visible, the share action is pinned to the app bar with its icon; otherwise it is
    // removed.
    if (shareMenuVisible)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);

      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    else
      menu.removeItem(R.id.share);

    // The refresh item exists only when the playlist can be expanded. An animation requested
    // earlier starts now that the item exists.
    if (needRefreshAction)
    {
      // Get a reference to the refresh menu item so we can start & stop animating it.
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshAnimating)
        startRefreshAnimation();
    }

    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Delegates to a base-class overload that also takes the inflater and menuShown.
    return super.onCreateOptionsMenu(inflater, menu, menuShown);
  }

  /************************************************************************
   * Method:      onPrepareOptionsMenu
   * Description: Check the current shuffle and repeat modes in the menu.
   ************************************************************************/
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleMenuItem != null)
    {
      SubMenu subMenu = shuffleMenuItem.getSubMenu();

      if (subMenu != null)
      {
        // Runs each time the menu opens, so mode changes made with the indicator buttons show as
        // the checked submenu entry.
        MenuItem checkedItem = subMenu.findItem(
            getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
              ? R.id.shuffle_mode_off
              : R.id.shuffle_mode_on);

        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

    if (repeatMenuItem != null)
    {
      SubMenu subMenu = repeatMenuItem.getSubMenu();

      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // OFF, and any mode not listed below, map to repeat_mode_off.
        int checkedId = R.id.repeat_mode_off;

        switch (repeatMode)
        {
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

        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /************************************************************************
   * Method:      onDelayedAdLoad
   * Description: Event handler for ad load (for old style ad layout)
   ************************************************************************/
  @Override
  public void onDelayedAdLoad()
  {
    // Re-applies the content ad layout after the base class handles the delayed load.
    super.onDelayedAdLoad();

    // Support legacy ad layout on an as-needed basis.
    LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.show(this, ll);
  }

  /************************************************************************
   * Method:      onDestroy
   * Description: Cancels a running track info task.
   ************************************************************************/
  @Override
  public void onDestroy()
  {
    // Cancels any running info fetch and drops the pending item and the service reference.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;
    // The binding itself ends in onStop; here only the reference is dropped.
    audioService = null;
    super.onDestroy();
  }

  /************************************************************************
   * Method:      onOptionsItemSelected
   * Description: Called when a menu item has been selected.
   ************************************************************************/
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId())
    {
      // Stop whatever audio is active.
      case R.id.stop:
        // Stop is sent to the service whichever playlist it is playing, and is always reported as
        // handled.
        if (audioService != null)
          startService(new Intent(audioService.getStopAction(),
                                  null,
                                  Audioplayer_1591392066_dbdf2194ae.this,
                                  audioService.getClass()));
        handled = true;
      break;

      // This item only shows a toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
          .show();
        handled = true;
      break;

      // Refresh the playlist.
      case R.id.refresh:
        // The list position is saved first, so refreshList can scroll back once the expanded
        // playlist arrives.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
      break;

      // Repeat items are handled only when a playlist exists; otherwise the base class receives
      // them.
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
      break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
      break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
      break;

      case R.id.share:
      {
        Intent intent;
        String shareText = "";

        // With a service track, the share text is the now-playing title, plus the URL for named
        // items. Otherwise it describes this playlist's current item. An empty result falls back
        // to the app title.
        if (audioService != null && audioService.hasTrack())
        {
          String nowPlaying = audioService.getCurrentTitle();

          if (nowPlaying != null &&
              nowPlaying.length() > 0 &&
              (!nowPlaying.equals(getString(R.string.no_track))))
          {
            shareText = getString(R.string.listening_to, nowPlaying);
          }

          AudioItem audioItem;
          audioItem = audioService.getCurrentItem();

          if (audioItem != null)
          {
            if (audioItem.isNamed())
            {
              if (shareText.length() > 0)
                shareText += " ";

              shareText += audioItem.url;
            }
          }
        }

        else if (playlist != null)
        {
          int position = playlist.getCurrentIndex();

          if (position != -1)
            shareText = describeItem(playlist.getCurrentItem());
        }

        if (shareText.length() == 0)
        {
          String appName = AppInfo.appTitle(this, accentColor);
          shareText = getString(R.string.listening_to, appName);
        }

        intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
      }
      break;

      // The shuffle items apply the mode but leave handled false, so the base class also receives
      // them.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;

      default:
      break;
    }

    return ((handled) ? handled: super.onOptionsItemSelected(item));
  }

  /***********************************************************************
   * Method:      onPause
   * Description: Called when the activity is about to be hidden because
   *              another activity has been overlaid.
   ***********************************************************************/
  @Override
  public void onPause()
  {
    super.onPause();
    // The list position is saved on every pause, so refreshList can restore it.
    saveListPosition();
    // Cleared here and set again by onRetainCustomNonConfigurationInstance when a configuration
    // change retains state.
    retainingConfig = false;
  }

  /***********************************************************************
   * Method:      onPrepareDialog
   * Description: Prepares the dialog before it's displayed.
   ***********************************************************************/
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    TextView textView;
    String text;

    // Called each time a managed dialog is shown. Id 2 fills the info view from the fields; id 3
    // starts the fetch whose result later shows dialog 2.
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
      case 2:
        // Without the open flag or the inflated view there is nothing to fill.
        if (!showingTrackInfo || trackInfoView == null)
          return;

        // Set title text
        textView = (TextView)trackInfoView.findViewById(
            R.id.title_text);

        if (textView != null)
        {
          // An empty or missing title shows track_has_no_title instead.
          if (trackInfoTitle != null  &&
              trackInfoTitle.length() > 0)
          {
            text = trackInfoTitle;
          }

          else
            text = getString(R.string.track_has_no_title);

          textView.setText(text);
        }

        // Set artist text, if we have an artist
        View artistHeading =
          trackInfoView.findViewById(
            R.id.artist_heading);

        View artistLine =
          trackInfoView.findViewById(R.id.artist_line);

        textView =
          (TextView)trackInfoView.findViewById(R.id.artist_text);

        // Each optional field shows its heading, separator line and text together, or hides all
        // three. The album, year and stream blocks below follow the same pattern.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);

          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);

          if (textView != null)
          {
            text = trackInfoArtist;
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
          }
        }

        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);

          if (artistLine != null)
            artistLine.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        // Set album text, if we have an album
        View albumHeading =
          trackInfoView.findViewById(
            R.id.album_heading);

        View albumLine =
          trackInfoView.findViewById(R.id.album_line);

        textView =
          (TextView)trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);

          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);

          if (textView != null)
          {
            text = trackInfoAlbum;
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
          }
        }

        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);

          if (albumLine != null)
            albumLine.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        // Set year text, if we have a year
        View yearHeading =
          trackInfoView.findViewById(
            R.id.year_heading);

        View yearLine =
          trackInfoView.findViewById(R.id.year_line);

        textView =
          (TextView)trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);

          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);

          if (textView != null)
          {
            text = trackInfoYear;
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
          }
        }

        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);

          if (yearLine != null)
            yearLine.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        // Set shoutcast text, if we have it
        View shoutcastHeading =
          trackInfoView.findViewById(R.id.shoutcast_heading);

        View shoutcastLine =
          trackInfoView.findViewById(R.id.shoutcast_line);

        textView =
          (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        // The stream block holds the multi-line status text that showTrackInfo builds.
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);

          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);

          if (textView != null)
          {
            text = trackInfoShoutcast;
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
          }
        }

        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);

          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }

        // Set description text, if we have a description
        View descriptionHeading =
          trackInfoView.findViewById(
            R.id.description_heading);

        View descriptionLine =
          trackInfoView.findViewById(R.id.description_line);

        textView =
          (TextView)trackInfoView.findViewById(
            R.id.description_text);

        if (trackInfoDescription != null &&
            trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);

          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);

          if (textView != null)
          {
            text = trackInfoDescription;
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                R.id.scrollview);

            // Posting defers the scroll until the view has been laid out with the new text, which
            // restores the offset saved before recreation.
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }

        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);

          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);

          if (textView != null)
            textView.setVisibility(View.GONE);
        }
      break;

      case 3:
        // With no pending item there is nothing to fetch, so the removal of dialog 3 is posted to
        // the handler rather than done inside this prepare call.
        if (pendingTrackItem == null)
        {
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              public void run()
              {
                removeDialog(3);
              }
            });
          }

          return;
        }

        final AudioItem audioItem = pendingTrackItem;

        // Live items query stream info, while others read tags from an asset or a file. Each
        // branch ends by calling showTrackInfo directly or from its callback.
        if (audioItem.source.isLive())
        {
          // If we have previous bad html for the same URL, just show the
          // track info without querying the stream again.
          if (isNewBadHtml(audioItem.url))
          {
            // Reached only when the URL differs from lastBadHtml. A matching URL skips the query
            // and shows the info with no stream data.
            pendingTrackItem = audioItem;

            final StreamInfoTask.DownloadCallback listener =
              new StreamInfoTask.DownloadCallback()
            {
              /***********************************************************************
               * Method:      onInfo
               * Description: Called when track info completes for shoutcast files.
               ***********************************************************************/
              public void onInfo(ShoutcastInfo scInfo)
              {
                showTrackInfo(audioItem, scInfo, null);
              }
            };

            StreamInfoTask task = new StreamInfoTask(listener);
            trackInfoTask = task;
            // Stored in trackInfoTask so that a dialog cancel or onDestroy can stop it.
            task.execute(new String[] { audioItem.url });
          }

          else
            showTrackInfo(audioItem, ShoutcastInfo.none(), null);
        }

        else
        {
          pendingTrackItem = audioItem;

          final TrackInfoCallback listener =
            new TrackInfoCallback()
          {
            /***********************************************************************
             * Method:      onTrackInfo
             * Description: Called when track info completes for local files.
             ***********************************************************************/
            public void onTrackInfo(TrackInfo tags)
            {
              showTrackInfo(audioItem, ShoutcastInfo.none(), tags);
            }
          };

          // Asset?
          if (audioItem.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;

            try
            {
              String path = audioItem.url;
              // Asset paths get the playlist folder as a prefix when one is set. Example: folder
              // audio and url a.mp3 open audio/a.mp3.
              String audioFolder = playlist.folder;

              if (audioFolder != null && !"".equals(audioFolder))
                path = audioFolder + "/" + path;

              // openFd throws IOException for a missing or compressed asset. The catch then shows
              // the dialog with only the title and description.
              AssetFileDescriptor afd = getAssets().openFd(path);
              task.execute(new AssetFileDescriptor[] { afd });
            }

            catch (IOException e)
            {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;

              if (handler != null)
              {
                // Posted, so the dialog work runs after this prepare call returns.
                handler.post(new Runnable()
                {
                  public void run()
                  {
                    showTrackInfo(audioItem, ShoutcastInfo.none(), null);
                  }
                });
              }
            }
          }

          // File
          else
          {
            FileInfoTask task = new FileInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[] { audioItem.url });
          }
        }
      break;

      default:
      break;
    }
  }

  /***********************************************************************
   * Method:      setShuffleMode
   * Description: Set shuffle mode
   ***********************************************************************/
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
  {
    Playlist servicePlaylist = null;

    // Turning shuffle on reshuffles the local playlist each time; turning it off only changes the
    // mode field.
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean regeneratePlaylist = true;

        // The service copy is shuffled again only when its tracks differ from the local playlist,
        // so a shared object is not shuffled twice. With no local playlist it is always shuffled.
        if (playlist != null)
          regeneratePlaylist = (!servicePlaylist.isSameTracks(playlist));

        if (regeneratePlaylist)
          servicePlaylist.shuffle();
      }
    }

    // The indicator, the preference and an optional toast follow. Menu selections pass null to
    // skip the toast.
    updateShuffleIndicator(shuffleMode);

    SharedPreferences preferences = getPlayerPreferences();

    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null)
      {
        // commit writes synchronously under PLAYLIST_MODE, the key getSavedShuffleMode reads.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /***********************************************************************
   * Method:      updateShuffleIndicator
   * Description: Update the shuffle indicator.
   ***********************************************************************/
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button =
      ((ImageButton)findViewById(R.id.indicator_shuffle));

    // SEQUENTIAL resets the icon and uses the unselected tint. SHUFFLE keeps the current icon and
    // applies the selected tint.
    if (button != null) {
      int indicatorFilter;

      switch (shuffleMode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorFilter = unselectedTint;
          break;

        case SHUFFLE:
          indicatorFilter = selectedTint;
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
          return;
      }

      button.setColorFilter(indicatorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  /***********************************************************************
   * Method:      updateRepeatIndicator
   * Description: Update the repeat indicator.
   ***********************************************************************/
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view =
      ((ImageView)findViewById(R.id.indicator_repeat));

    if (view != null) {
      int indicatorFilter;

      // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain icon and
      // differ by tint.
      switch (repeatMode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorFilter = unselectedTint;
          break;

        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorFilter = selectedTint;
          break;

        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicatorFilter = selectedTint;
          break;

        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
          return;
      }

      view.setColorFilter(indicatorFilter, PorterDuff.Mode.SRC_IN);
    }
  }

  /***********************************************************************
   * Method:      setRepeatMode
   * Description: Set repeat mode
   ***********************************************************************/
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
  {
    // The mode goes to the service, the local playlist, the indicator and the preferences, so it
    // survives restarts and the next getRepeatMode returns it.
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIndicator(repeatMode);

    SharedPreferences preferences = getPlayerPreferences();

    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /***********************************************************************
   * Method:      showConfirmDialog
   * Description: Display an ok/cancel dialog
   ***********************************************************************/
  private void showConfirmDialog(String text,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener)
  {
    AlertDialog.Builder builder;

    builder = new AlertDialog.Builder(this);

    // The same listener serves both buttons and must switch on which to tell OK from Cancel. Back
    // or an outside touch goes to the cancel listener.
    builder.setMessage(text);
    builder.setPositiveButton(android.R.string.ok, onClickListener);
    builder.setNegativeButton(android.R.string.cancel, onClickListener);
    builder.setOnCancelListener(onCancelListener);
    builder.create().show();
  }

  /***********************************************************************
   * Method:      showToast
   * Description: Show a toast
   ***********************************************************************/
  private void showToast(String text)
  {
    if (text == null || text.length() == 0)
      return;

    // One toast object is created lazily and reused; only its text changes.
    if (toast == null)
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

    if (toast != null)
    {
      toast.setText(text);
      toast.show();
    }
  }

  /***********************************************************************
   * Method:      startRefreshAnimation
   * Description: Start the refresh button's animation, or remember to
   *              start it once the menu item exists.
   ***********************************************************************/
  private void startRefreshAnimation()
  {
    // Expanding the refresh item's action view starts the animation. If the item does not exist
    // yet, onCreateOptionsMenu starts it later.
    if (refreshMenuItem != null)
      MenuItemCompat.expandActionView(refreshMenuItem);

    // True only when the item was missing, so the flag means the animation is still to start.
    refreshAnimating = (refreshMenuItem == null);
  }

  /***********************************************************************
   * Method:      stopRefreshAnimation
   * Description: Stop the refresh button's animation, if necessary.
   ***********************************************************************/
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.collapseActionView(refreshMenuItem);

    refreshAnimating = false;
  }

  /***********************************************************************
   * Method:      applyToolbarTheme
   * Description: Apply the supplied toolbar color, or take the colors
   *              from the toolbar theme if -1 is supplied.
   ***********************************************************************/
  private void applyToolbarTheme(int toolbarSwatchColor)
  {
    // With -1, the selected tint comes from the toolbar theme's color when the attribute resolves;
    // otherwise it keeps its previous value.
    if (toolbarSwatchColor == -1)
    {
      int resId =
        ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

      if (resId != 0)
      {
        toolbarSwatchColor =
          ThemeUtils.colorOf(ThemeUtils.themedContext(this, resId));
        selectedTint = toolbarSwatchColor;
      }
    }

    else
      selectedTint = toolbarSwatchColor;

    // The unselected tint starts as a copy of the selected one and is adjusted with
    // ThemeUtils.tinted when a toolbar theme exists.
    unselectedTint = selectedTint;

    // Derive the unselected tint from the toolbar theme, if any.
    int resId =
      ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

    if (resId != 0)
    {
      unselectedTint = ThemeUtils.tinted(
          ThemeUtils.themedContext(this, resId), selectedTint);
    }

    ImageView imageView;
    TextView textView;

    // Transport buttons, title and times take the selected tint. The shuffle and repeat indicators
    // start with the unselected tint until their update methods run.
    imageView = (ImageView)findViewById(R.id.play);

    if (imageView != null)
      imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.pause);

    if (imageView != null)
      imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);

    textView = (TextView)findViewById(R.id.track_title);

    if (textView != null)
      textView.setTextColor(selectedTint);

    textView = (TextView)findViewById(R.id.time_current);

    if (textView != null)
      textView.setTextColor(selectedTint);

    imageView = (ImageView)findViewById(R.id.prev);

    if (imageView != null)
      imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.next);

    if (imageView != null)
      imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.indicator_shuffle);

    if (imageView != null)
      imageView.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.indicator_repeat);

    if (imageView != null)
      imageView.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);

    textView = (TextView)findViewById(R.id.time_total);

    if (textView != null)
      textView.setTextColor(selectedTint);
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarBackground, int swatch)
  {
    // -1 means there is no background color, and the controls bar keeps its own. The swatch then
    // drives the tints.
    if (toolbarBackground != -1)
    {
      toolbarSwatch = toolbarBackground;
      LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);

      if (ll != null)
        ll.setBackgroundColor(toolbarSwatch);
    }

    applyToolbarTheme(swatch);
  }

  /************************************************************************
   * Method:      onRequestPermissionsResult
   * Description: Callback for the result from requesting permissions.
   ************************************************************************/
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults)
  {
    // The request code is the sound type, 1 to 3, set by requestRingtonePermission; pendingAction
    // holds the track position. An empty or denied result sets nothing.
    switch (requestCode)
    {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingAction, RingtoneManager.TYPE_RINGTONE);
        }
      break;

      case 2:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
        }
      break;

      case 3:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneFromItem(pendingAction, RingtoneManager.TYPE_ALARM);
        }
      break;

      default:
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults);
    }

    // Clear the stored pending index
    this.pendingIndex = -1;
    this.pendingAction = -1;
  }

  /************************************************************************
   * Method:      onRestart
   * Description: Called when the activity restarts after being stopped;
   *              reloads or re-expands the playlist if needed.
   ************************************************************************/
  @Override
  protected void onRestart()
  {
    super.onRestart();

    PlaylistStatus playlistStatus;

    // Only expandable playlists are refreshed after the activity was stopped.
    if (playlistExpandable)
    {
      AdHelper.refresh();

      // Restart the playlist expansion (if needed)
      playlistStatus =
        Audioplayer_1591392066_dbdf2194ae_PlaylistManager.getStatus(this);

      // The manager status picks the path: EXPANDED re-expands from resources, SAVED reloads the
      // file with a max age of 86400000 ms (24 hours), and any other status does nothing.
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        // Always expand, don't first try to load.
        expandPlaylist();
      }

      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        startPlaylistLoad(86400000L);
      }
    }
  }

  /***********************************************************************
   * Member:      onRetainCustomNonConfigurationInstance
   * Description: Remembers that the configuration is being retained.
   ***********************************************************************/
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that state is being retained across a configuration change; onPause clears it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /***********************************************************************
   * Method:      onRestoreInstanceState
   * Description: Restores the instance state
   *
   * Arguments:
   *   savedInstanceState
   *              saved state
   ***********************************************************************/
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /************************************************************************
   * Method:      onResume
   * Description: Called when the activity has been resumed.
   ************************************************************************/
  @Override
  public void onResume()
  {
    super.onResume();
  }

  /***********************************************************************
   * Member:      onStart
   * Description: Called when the activity starts.
   ***********************************************************************/
  @Override
  public void onStart()
  {
    super.onStart();

    // Get preferred player type
    playerType = PodcastPreferences.getPlayerType(this);

    // The player type preference is re-read first. Binding happens once per start cycle, and a
    // bind already requested by playTrack also blocks a second request.
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;

      // Bind to the audio service.
      Intent intent =
          new Intent("com.solrivio.quran.uzbekmp3.audio.action.START", null,
          this, AudioService.class);

      intent.putExtra("com.solrivio.quran.uzbekmp3.extra.PLAYER_TYPE", 0);

      // BIND_AUTO_CREATE creates the service if it is not running. A bind does not deliver the
      // START intent to onStartCommand.
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Listen for audio service broadcasts
    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter =
          new IntentFilter("com.solrivio.quran.uzbekmp3.broadcast.STATE_CHANGED");

      intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.solrivio.quran.uzbekmp3.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }

    // Listen for set ringtone service broadcasts
    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter(
        "com.solrivio.quran.uzbekmp3.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.solrivio.quran.uzbekmp3.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
    }

    // Listen for playlist manager broadcasts.
    if (playlistManagerReceiver == null)
    {
      IntentFilter intentFilter =
          new IntentFilter(
          "com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
        "com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
        "com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
        "com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
        "com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
    }

    // The controls refresh now and again when the service connection arrives.
    updateSeekBar();
  }

  /***********************************************************************
   * Member:      onStop
   * Description: Called when the activity stops.
   ***********************************************************************/
  @Override
  public void onStop()
  {
    super.onStop();

    // Save the current state, if this is a playlist.
    if (playlistExpandable)
    {
      // Expandable playlists are saved on stop unless the manager is already saving.
      if (!Audioplayer_1591392066_dbdf2194ae_PlaylistManager.isSaving(this))
        savePlaylist();
    }

    // Stop the sync task
    if (cacheSyncTask != null)
    {
      // cancel(true) may interrupt the background walk, which also checks isCancelled between
      // items.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding and clearing both flags lets the next onStart bind again. audioService keeps its
    // reference.
    if (serviceBound)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The dropped view references are found again lazily when the activity starts.
    titleView = null;
    seekBar = null;
    // Collapses the refresh view and clears refreshAnimating.
    stopRefreshAnimation();
  }

  /***********************************************************************
   * Method:      onUserLeaveHint
   * Description: Nothing to do when the user leaves the activity.
   ***********************************************************************/
  @Override
  protected void onUserLeaveHint()
  {
  }

  /************************************************************************
   * Method:      requestRingtonePermission
   * Description: Request permission for ringtone/notification sound/alarm.
   *              requestType is 1 (ringtone), 2 (notification) or
   *              3 (alarm).
   ************************************************************************/
  private void requestRingtonePermission(int requestType, int position)
  {
    // Store pending info.
    pendingIndex = requestType;
    // Remembered for the permission result callback and for the rationale dialog's OK button.
    pendingAction = position;
    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    // WRITE_EXTERNAL_STORAGE must be held before a sound is set.
    int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                            permission);

    // See if we have permission to write to external storage.
    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          permission))
      {
        // Show an explanation to the user; the permission is requested
        // again once the user confirms.
        String messageText = getString(
            R.string.file_save_permission_request);
        // After the user confirms, the system request uses pendingIndex, the sound type, as its
        // request code.
        showConfirmDialog(messageText,
            new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audioplayer_1591392066_dbdf2194ae.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    pendingIndex);
                break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Clear the stored pending index
                  pendingIndex = -1;
                  pendingAction = -1;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            public void onCancel(DialogInterface dialog)
            {
              pendingIndex = -1;
              pendingAction = -1;
            }
          });
      }

      else
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestType);
    }

    else
    {
      // With the permission already held, the sound is set at once and the pending values are
      // cleared.
      switch (requestType)
      {
        case 1:
          setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
        break;

        case 2:
          setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
        break;

        case 3:
          setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
        break;

        default:
        break;
      }

      // Clear the stored pending index
      pendingIndex = -1;
      pendingAction = -1;
    }
  }

  /************************************************************************
   * Member:      requestWriteSettingsPermission
   * Description: Requests the "Modify system settings" permission.
   ************************************************************************/
  private void requestWriteSettingsPermission(int requestType, int position)
  {
    // Store pending info.
    pendingIndex = requestType;
    // Kept so onActivityResult can continue with requestRingtonePermission after the settings
    // screen returns.
    pendingAction = position;

    // Show an explanation to the user before continuing.
    String messageText = getString(
        R.string.write_settings_permission_request);
    // OK opens the system modify-settings page for this package with request code 50. Cancel, or
    // any other button, clears the pending values.
    showConfirmDialog(messageText,
        new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
            {
              Intent intent;

              intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.solrivio.quran.uzbekmp3"));
              startActivityForResult(intent, 50);
            }
            break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              // Clear the stored pending index
              pendingIndex = -1;
              pendingAction = -1;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          pendingIndex = -1;
          pendingAction = -1;
        }
      });
  }

  /************************************************************************
   * Method:      canWriteSettings
   * Description: Returns true if this app can write settings.
   ************************************************************************/
  private boolean canWriteSettings()
  {
    // Before API 23 (M) there is no runtime write-settings grant, so true is returned.
    boolean canWrite = true;

    // Get write settings permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      canWrite = Settings.System.canWrite(this);

    return canWrite;
  }

  /***********************************************************************
   * Method:      isCellularPhone
   * Description: Returns true if this device is not a WiFi-only device.
   ***********************************************************************/
  private boolean isCellularPhone()
  {
    TelephonyManager manager =
        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE is reported as a
    // non-phone.
    return (manager == null ||
            manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /************************************************************************
   * Member:      isExternalStorageMounted
   * Description: Returns true if we can write to the external storage
   *              device.
   ************************************************************************/
  private static boolean isExternalStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    boolean ready = false;

    // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is rejected.
    if (Environment.MEDIA_MOUNTED.equals(state))
      ready = true;

    return ready;
  }

  /***********************************************************************
   * Method:      onActivityResult
   * Description: Called when an activity result is received.
   ***********************************************************************/
  @Override
  public void onActivityResult(int requestCode,
                               int resultCode,
                               Intent data)
  {
    switch (requestCode)
    {
      case 50: // WRITE_SETTINGS
        // The grant is checked with canWriteSettings rather than from resultCode. With it and both
        // pending values set, the storage permission step follows.
        if (canWriteSettings())
        {
          if (pendingIndex != -1 && pendingAction != -1)
          {
            requestRingtonePermission(pendingIndex, pendingAction);
          }
        }

        else
        {
          // Clear the stored pending index
          pendingIndex = -1;
          pendingAction = -1;
        }
      break;

      default:
      break;
    }

    // Every result is passed on to the base class as well.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /***********************************************************************
   * Method:      describeItem
   * Description: Return a description of the current item.
   ***********************************************************************/
  private String describeItem(AudioItem item)
  {
    AudioItem audioItem = null;
    String station = "";
    String descriptor = "";
    String nowPlayingText = "";

    audioItem = item;

    // Builds the title with the artist, album and year that are present, comma-separated in
    // parentheses. Example: title T, artist A, album B and no year give T (A, B). Named items
    // append the URL; with no title, the URL alone is used.
    if (audioItem != null)
    {
      station = audioItem.title;

      if (station != null && station.length() > 0)
      {
        boolean haveArtist =
            (audioItem.artist != null && audioItem.artist.length() > 0);
        boolean haveAlbum =
            (audioItem.album != null && audioItem.album.length() > 0);
        boolean haveYear =
            (audioItem.year != null && audioItem.year.length() > 0);

        descriptor = station;

        if (haveArtist || haveAlbum || haveYear)
        {
          descriptor += " (";

          if (haveArtist)
          {
            descriptor += audioItem.artist;

            if (haveAlbum)
              descriptor += ", " + audioItem.album;

            if (haveYear)
              descriptor += ", " + audioItem.year;
          }

          // Don't have an artist.
          else
          {
            // Have album, no artist.
            if (haveAlbum)
            {
              descriptor += audioItem.album;

              if (haveYear)
                descriptor += ", " + audioItem.year;
            }

            // No album, no artist.
            else
            {
              if (haveYear)
                descriptor += audioItem.year;
            }
          }

          descriptor += ")";
        }

        // Append the URI if the item should be shared with it.
        if (audioItem.isNamed())
        {
          if (descriptor.length() > 0)
            descriptor += " ";

          descriptor += audioItem.url;
        }
      }

      // No station name; use URL.
      else
      {
        if (audioItem.url != null && audioItem.url.length() > 0)
          descriptor = audioItem.url;
      }
    }

    // The listening_to resource formats the descriptor, which may be empty when the item has
    // neither a title nor a URL.
    nowPlayingText = getString(R.string.listening_to, descriptor);
    return nowPlayingText;
  }

  /***********************************************************************
   * Method:      showTrackInfo
   * Description: Show the track info in the appropriate dialog window.
   ***********************************************************************/
  private void showTrackInfo(final AudioItem scItem,
                             final ShoutcastInfo scInfo, final TrackInfo tags)
  {
    // The fetch state is cleared at once, and the UI work is posted to the handler so it runs on
    // the main thread whatever thread the callback came from.
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          String s;
          removeDialog(3);

          // We have Shoutcast info; show it.
          if (scInfo != null && scInfo != ShoutcastInfo.none())
          {
            // Stream info other than the none() marker adds its description to the title after a
            // blank line and builds a five-line status block: online state, listeners, peak,
            // maximum and bitrate.
            String lineSep = System.getProperty("line.separator");

            // Track title
            trackInfoTitle = scItem.title;

            // The description is appended only when it is non-empty.
            if (scInfo.getDescription().length() > 0)
              trackInfoTitle += lineSep + lineSep + scInfo.getDescription();

            // Other Shoutcast stuff
            trackInfoShoutcast = "";
            s = "";

            // Any nonzero onlineStatus counts as online.
            if (scInfo.onlineStatus != 0)
              s = getString(R.string.metadata_status_online);

            else
              s = getString(R.string.metadata_status_offline);

            trackInfoShoutcast += s + lineSep;

            s = getString(R.string.metadata_current_listeners,
                scInfo.currentListeners, scInfo.totalListeners);
            trackInfoShoutcast += s + lineSep;

            s = getString(R.string.metadata_peak_listeners, scInfo.peakListeners);
            trackInfoShoutcast +=s + lineSep;

            s = getString(R.string.metadata_max_listeners, scInfo.maxListeners);
            trackInfoShoutcast += s + lineSep;

            s = getString(R.string.metadata_bitrate, scInfo.bitrate);
            trackInfoShoutcast += s;
          }

          // Just regular title, no Shoutcast
          else
          {
            // Just show title
            trackInfoTitle = scItem.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year come only from file tags, so stream lookups and failed asset
          // opens leave them empty.
          trackInfoArtist = tags != null ? tags.artist : "";
          trackInfoAlbum = tags != null ? tags.album : "";
          trackInfoYear = tags != null ? tags.year : "";

          // Description
          trackInfoDescription = scItem.description;
          // Newly fetched info starts at the top; a saved offset applies only after recreation.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          // showDialog(2) leads to onPrepareDialog, which copies these fields into the view.
          showDialog(2);

          isNewBadHtml(scItem.url);
        }
      });
    }
  }

  /************************************************************************
   * Method:      isNewBadHtml
   * Description: Return true if this is new bad html.
   ************************************************************************/
  private boolean isNewBadHtml(String html)
  {
    // True for any non-null value that differs from lastBadHtml; null gives false. Example:
    // lastBadHtml null and url x gives true.
    return (html != null &&
            (!html.equals(lastBadHtml)));
  }

}
