/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus in the volatile status
 * field and in private SharedPreferences, so static helpers such as getStatus and isLoading can
 * read progress from any component without a service instance. The static currentPlaylist is what
 * a LOAD produces and what EXPAND and SAVE consume, so those two find nothing until a load or
 * setCurrentPlaylist has supplied a playlist. Results go out as local broadcasts carrying file
 * name, playlist id or status extras, and a CANCEL intent is acted on in onStartCommand before it
 * is queued.
 */
package com.solrivio.quran.uzbekmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591392110_1a0a44c003_PlaylistManager extends IntentService
{
  /**
   * Shared by all callers and service instances; replaced on a successful load or expand and read
   * by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
   * nothing resets it for this instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Mirror of the last status written to preferences; error and not-loaded broadcasts report its
   * name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Kept in a field so onStartCommand and onDestroy can cancel an expansion running on the worker
   * thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Kept in a field so onStartCommand and onDestroy can cancel a load running on the worker
   * thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;

  public Audioplayer_1591392110_1a0a44c003_PlaylistManager()
  {
    super("Audioplayer_1591392110_1a0a44c003_PlaylistManager");
  }

  /**
   * Sets a max age of 0, which loadPlaylist treats as no age limit; without that extra
   * onHandleIntent would fall back to one day (86400000 ms).
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.action.LOAD", null, context, Audioplayer_1591392110_1a0a44c003_PlaylistManager.class);
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist, or null when it is stale, missing, unreadable, or the loader was
   * cancelled or interrupted; in that last case the status is left unchanged, still LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistStore = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistStore != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Sampled before loading, so the time spent loading does not count toward the age.
        long now = System.currentTimeMillis();
        this.playlistStore.load(this, fileName);
        if ((!this.playlistStore.isCancelled()) && (!this.playlistStore.isInterrupted()))
        {
          // Example: maxAgeMillis 86400000 and a playlist stamped 90000000 ms before now gives age
          // above the limit, so the status becomes STALE and null is returned.
          long age = now - this.playlistStore.timestamp;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.playlistStore.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before the caller broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it is caught first to report
        // NOT_FOUND instead of ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so it reflects the latest setStatus from any instance; the stored
   * string must be an enum constant name because valueOf throws otherwise.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return defaultStatus;
  }

  public static String getPrefsKeyPrefix()
  {
    return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Saves only a non-null playlist to a non-empty file name; any other input, or an IOException
   * from the loader, ends in ERROR_SAVING and an error broadcast without a playlist id.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistStore = new Playlist.PlaylistLoader(playlist);
      if (this.playlistStore == null)
        return;
      try
      {
        this.playlistStore.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * putStatus commits synchronously, so a getStatus call made right after this returns sees the
   * new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus("STATUS", status);
  }

  /**
   * LocalBroadcastManager delivers only to receivers in this process; broadcaster is set in
   * onCreate, which runs before any intent is handled.
   */
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * Receivers must treat the file name and playlist id as optional, since each is added only when
   * non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running or pending loader is cancelled unless a save is under way, so destroying the
    // service does not abort a save.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && ((this.playlistStore.isRunning()) || (this.playlistStore.isPending())))
      this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
        // A missing extra means a one-day limit; 0 or a negative value disables the age check.
        long maxAgeMillis = intent.getLongExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty file name skips loading and reports ERROR_LOADING.
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation wins over the result: a CANCEL that arrived during the load yields
          // CANCELLED_LOADING even if a playlist was read.
          if ((!this.cancelled) && ((this.playlistStore == null) || (!this.playlistStore.isCancelled())) && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is updated before the broadcast so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(loadedIntent);
              }
              return;
            }
            // Null result without cancellation; the STATUS extra gives the reason, such as STALE,
            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader was interrupted.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever currentPlaylist holds; with none, the status becomes
        // ERROR_EXPANDING and the error carries neither file name nor id.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Each id names a string array read below; the four arrays go to addTracks together.
          int filesResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
          // A null file name passes this check; savePlaylist later rejects it and reports
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            expandedPlaylist = null;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // A new expander per request, stored in the field so a CANCEL can reach it while
              // addTracks runs.
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                // The expanded playlist keeps the source playlist's info, image, creator and
                // annotation.
                expander.info = sourcePlaylist.info;
                expander.image = sourcePlaylist.image;
                expander.creator = sourcePlaylist.creator;
                expander.annotation = sourcePlaylist.annotation;
                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Checked after building, so a CANCEL during addTracks overrides any result.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService hears of the expanded playlist before currentPlaylist changes and the
            // broadcast goes out.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcaster.sendBroadcast(expandedIntent);
            }
            // Saving goes through savePlaylist, so its SAVED or ERROR_SAVING status replaces
            // EXPANDED.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancellation is handled in onStartCommand
      if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.action.CANCEL".equals(action))
        return;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      // Marking the loader and expander cancelled lets the checks after load and addTracks report
      // cancellation.
      if (this.playlistStore != null)
        this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Writes to the same private preferences file that getStatus reads.
   */
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392110_1a0a44c003.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
}
