/*
 * Background IntentService that loads, expands and saves playlists one intent at a time and keeps
 * the current playlist in a static field shared across the process. Each step records its
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * readStatus helpers can query progress from any context. Results go out as local broadcasts
 * (loaded, not loaded, expanded, saved or error) that carry filename, playlist id and status
 * extras. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag the
 * loader or expander while onHandleIntent is still busy on the worker thread.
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

public class PlaylistManager
  extends IntentService
{
  /**
   * Static, so it is shared by every caller. A successful load or expansion replaces it, and both
   * EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written by CANCEL on the main thread and read on the worker thread, hence volatile. Nothing in
   * this class clears it again.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast copy its
   * name into the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public PlaylistManager()
  {
    super("Audioplayer_1591392138_62d98e3952_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with a maximum age of 0, which turns off the age check in loadPlaylist.
   * Leaving that extra out would give onHandleIntent's one-day default instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the read finished without cancel or interrupt and, for a positive
   * maxAgeMillis, the file timestamp lies within range. On success it also sets FRESH and hands
   * the playlist to AudioService. Null covers stale, cancelled, missing and failed reads, with
   * status STALE, unchanged, NOT_FOUND or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus playlistStatus;
      try
      {
        // The time is taken before the load starts, so the time spent loading does not count
        // toward the age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.isInterrupted()))
        {
          // A positive maximum age rejects saved playlists that are too old or dated in the future
          long age = now - this.loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            // Example: a limit of 86400000 and a timestamp 90000000 ms before now give an age of
            // 90000000, which is over the limit, so no playlist is built.
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This catch comes before the IOException one because FileNotFoundException is its
        // subclass; that order keeps NOT_FOUND separate from ERROR_LOADING.
        playlistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        playlistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(playlistStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted value rather than an instance field, so callers outside the service see
   * the last committed status. A missing key yields UNKNOWN, and a stored string that is not a
   * PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return storedStatus;
  }

  public static String getActionPrefix()
  {
    return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Needs a non-null playlist and a non-empty filename. Success sets SAVED and broadcasts the
   * filename. Bad input or an IOException sets ERROR_SAVING and sends an error broadcast without a
   * playlist id.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change is copied to preferences with a synchronous commit, so readStatus sees it
   * as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * A null filename or id is left out of the intent, so receivers must treat those extras as
   * optional.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status, so they report the last state written by any run of
   * the service, even after it has stopped.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    boolean loadingOrExpanding;
    if ((currentStatus != PlaylistStatus.LOADING) && (currentStatus != PlaylistStatus.EXPANDING))
      loadingOrExpanding = false;
    else
      loadingOrExpanding = true;
    return loadingOrExpanding;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    boolean savingOrExpanding;
    if ((currentStatus != PlaylistStatus.SAVING) && (currentStatus != PlaylistStatus.EXPANDING))
      savingOrExpanding = false;
    else
      savingOrExpanding = true;
    return savingOrExpanding;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast manager is only set here, so the broadcast helpers depend on onCreate having
    // run first.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running load is marked cancelled unless a save is under way, so a save that has set SAVING
    // is not cut short. The expander is cancelled whatever the status.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent does nothing and changes no status.
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
      // A missing max-age extra defaults to 86400000 ms, one day; createLoadIntent always passes 0
      // instead.
      long maxAgeMillis = intent.getLongExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Checked after loading, so a cancel that arrives during the load ends with
      // CANCELLED_LOADING and overrides any status that loadPlaylist set.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced only on a successful load, just before the PLAYLIST_LOADED
          // broadcast that carries its id.
          currentPlaylist = playlist;
          broadcast.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        return;
      }
      // Stale, missing and failed loads end here; the STATUS extra tells receivers which case
      // happened.
      Intent broadcast = new Intent();
      broadcast.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS", this.status.name());
      broadcast.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(broadcast);
      return;
    }
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion starts from the current playlist, so either an earlier LOAD in this process
      // succeeded or setCurrentPlaylist was called.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      // Set only when a non-empty filename is given and saving after expansion was requested.
      boolean saveAfterExpanding = false;
      // The four array resource ids are read side by side and passed in this order to addTracks.
      int filesResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
      // A null filename passes the empty-string check; with the save flag set, savePlaylist then
      // reports ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist;
      // After a CANCEL, nothing is built and expandedPlaylist stays null; the checks below still
      // run and send their own broadcast.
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
          this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // Metadata is copied from the source so the expanded playlist keeps its creator, info,
            // annotation and image, with the same id and title.
            this.expander.creator = sourcePlaylist.creator;
            this.expander.info = sourcePlaylist.info;
            this.expander.annotation = sourcePlaylist.annotation;
            this.expander.image = sourcePlaylist.image;
            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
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
      // Checked after building because a cancel can arrive from onStartCommand while addTracks
      // runs on the worker thread.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the expanded playlist; currentPlaylist is swapped to the expanded one
        // just after.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          broadcast.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(broadcast);
        }
        // The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
        // PLAYLIST_SAVED or the save error.
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
      // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
      // ERROR_SAVING.
      Playlist playlist = currentPlaylist;
      savePlaylist(playlist, filename);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here, before the intent is queued, because the worker thread may still be
    // busy with the work being cancelled. The intent is still passed on to super; if
    // onHandleIntent gets it, no branch there matches it.
    if ((intent != null) && ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf stops the service, and the cancellation in onDestroy then runs as well.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
