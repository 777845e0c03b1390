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

/**
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast.
 */
public class Audioplayer_1591392072_e812ada1f4_PlaylistManager
  extends IntentService
{
  /**
   * Static so the playlist outlives this service instance; a LOAD or EXPAND replaces it and a SAVE
   * writes it.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Kept in memory for broadcasts and also written to shared preferences so static readers can see
   * it without an instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1591392072_e812ada1f4_PlaylistManager()
  {
    super("Audioplayer_1591392072_e812ada1f4_PlaylistManager");
  }
  
  // A max age of 0 disables the staleness check when loading.
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1591392072_e812ada1f4_PlaylistManager.class);
    localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when cancelled, failed, stale, missing or unreadable; the status set here tells
   * the cases apart.
   */
  private Playlist loadPlaylist(String paramString, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (loader != null)
    {
      PlaylistStatus playlistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        loader.load(this, paramString);
        if ((!loader.isCancelled()) && (!loader.isInterrupted()))
        {
          // Age of the stored playlist. Example: now 100000, timestamp 40000, age 60000, so with a
          // max age of 50000 it is stale.
          long l3 = l1 - loader.timestamp;
          // A negative age means the timestamp is in the future, which also counts as stale; a max
          // age of 0 or less skips the check.
          if ((maxAgeMillis > 0L) && ((l3 < 0L) || (l3 > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // A missing file is NOT_FOUND rather than ERROR_LOADING; this catch must stay ahead of the
        // IOException catch.
        playlistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        playlistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(playlistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant makes
   * valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    if (localSharedPreferences != null)
    {
      if (localSharedPreferences.contains("STATUS")) {
        localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty file name goes straight to ERROR_SAVING, as does an
   * IOException.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Every change is committed synchronously, so the static status checks see it at once.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    persistStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", paramString);
    broadcastManager.sendBroadcast(localIntent);
  }
  
  private void persistStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The status extra is the in-memory status, so setStatus must be called before this to report
   * the right error.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if ((localPlaylistStatus != PlaylistStatus.LOADING) && (localPlaylistStatus != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    if ((localPlaylistStatus != PlaylistStatus.SAVING) && (localPlaylistStatus != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // An ongoing save is left to finish so the file is not cut off; a load or save is otherwise
    // marked cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str = paramIntent.getAction();
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.action.LOAD".equals(str))
    {
      setStatus(PlaylistStatus.LOADING);
      str = paramIntent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
      // With no max age extra the default is one day in milliseconds; createLoadIntent passes 0
      // instead.
      long l = paramIntent.getLongExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str == null) || ("".equals(str)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str, l);
      // The cancel flag is checked after the load, because onStartCommand can set it while the
      // load is running.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str, null);
        return;
      }
      if (localPlaylist != null)
      {
        if (localPlaylist != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // The playlist is published only on success, so a failed load leaves the previous
          // playlist in place.
          currentPlaylist = localPlaylist;
          localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", str);
          localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          broadcastManager.sendBroadcast(localIntent);
        }
        return;
      }
      Intent localIntent = new Intent();
      localIntent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      // The status tells receivers why nothing loaded, for example STALE or NOT_FOUND.
      localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS", status.name());
      localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", str);
      broadcastManager.sendBroadcast(localIntent);
      return;
    }
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.action.EXPAND".equals(str))
    {
      this.setStatus(PlaylistStatus.EXPANDING);
      // Expansion works from the last loaded playlist; without one it fails at once.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, null);
        return;
      }
      // The id is taken before expanding so the error broadcasts can name the source playlist.
      String str2 = sourcePlaylist.id;
      // Resource ids default to 0, and getStringArray throws for a resource id of 0.
      int i = paramIntent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str3 = paramIntent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
      boolean bool = false;
      // A null file name can pass this check, but savePlaylist then rejects it and reports
      // ERROR_SAVING.
      if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        bool = true;
      }
      Playlist localPlaylist;
      if (cancelled)
      {
        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        this.broadcastError(null, sourcePlaylist.id);
        localPlaylist = null;
      }
      else if (sourcePlaylist != null)
      {
        Resources localResources = this.getResources();
        if (localResources != null)
        {
          this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
          if (this.expander != null)
          {
            String[] arrayOfString0 = localResources.getStringArray(i);
            String[] arrayOfString3 = localResources.getStringArray(j);
            String[] arrayOfString2 = localResources.getStringArray(k);
            String[] arrayOfString1 = localResources.getStringArray(m);
            Playlist.PlaylistExpander localExpander = this.expander;
            localExpander.creator = sourcePlaylist.creator;
            localExpander.info = sourcePlaylist.info;
            localExpander.annotation = sourcePlaylist.annotation;
            localExpander.image = sourcePlaylist.image;
            localPlaylist = localExpander.addTracks(arrayOfString0, arrayOfString3, arrayOfString2, arrayOfString1).build();
          }
          else
          {
            localPlaylist = null;
          }
        }
        else
        {
          localPlaylist = null;
        }
      }
      else
      {
        localPlaylist = null;
      }
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        this.broadcastError(null, str2);
        return;
      }
      if (localPlaylist == null)
      {
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, str2);
        return;
      }
      this.setStatus(PlaylistStatus.EXPANDED);
      // Receives the expanded playlist.
      AudioService.onPlaylistExpanded(localPlaylist);
      if (localPlaylist != null)
      {
        Intent localIntent = new Intent();
        localIntent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // The expanded playlist replaces the source as the current playlist, so a later SAVE
        // writes the expanded one.
        currentPlaylist = localPlaylist;
        localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        broadcastManager.sendBroadcast(localIntent);
      }
      if (bool) {
        savePlaylist(localPlaylist, str3);
      }
      return;
    }
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.action.SAVE".equals(str))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME"));
      return;
    }
    // CANCEL has already been acted on in onStartCommand, so nothing is left to do here.
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.action.CANCEL".equals(str)) {
      return;
    }
  }
  
  // Cancellation is handled here, before the intent is queued, so it can stop work in progress.
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf leads to onDestroy, which also stops the loader and the expander.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
