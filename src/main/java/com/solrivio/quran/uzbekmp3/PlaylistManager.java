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
 * IntentService that loads, expands and saves the shared playlist one intent at a time on a worker
 * thread, recording each step's status in shared preferences so other components can poll it.
 */
public class PlaylistManager
  extends IntentService
{
  /**
   * Static so the loaded or expanded playlist outlives this service instance; the LOAD and EXPAND
   * paths replace it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set from onStartCommand on the main thread and read by the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public PlaylistManager()
  {
    super("Audioplayer_1591392138_62d98e3952_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.action.LOAD", null, paramContext, PlaylistManager.class);
    localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", paramString);
    // A zero maximum age turns off the staleness check, so intents built here always load whatever
    // file exists.
    localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is missing, unreadable, stale, or the loader was cancelled or
   * failed; the status is set accordingly, except on cancel or failure, where it stays as the
   * caller left it.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localObject = null;
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // Taken before opening so the age compares against when loading began, not after the file
        // read.
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.isInterrupted()))
        {
          // A positive maximum age rejects saved playlists that are too old or dated in the future
          long l2 = l1 - this.loader.timestamp;
          // For example, with a max age of 86400000 and a save 90000000 ms ago, the age exceeds
          // the limit and the playlist is reported STALE.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localObject;
          }
          localObject = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(localObject);
        }
        return localObject;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the two catch blocks; success and cancellation return earlier.
      setStatus(localPlaylistStatus);
    }
    return localObject;
  }

  /**
   * Reads the status persisted by setStatus, so it works from any context without a running
   * service; UNKNOWN if nothing was ever written.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localObject = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localObject = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localObject;
  }

  public static String getActionPrefix()
  {
    return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // Null playlist or empty filename falls through to ERROR_SAVING without touching the loader.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached both for bad arguments and for an IOException during save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * Updates the in-memory status and persists it synchronously, so readStatus sees the change
   * immediately.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }

  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit rather than apply: the write finishes before the status is broadcast or read by
        // another component.
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Carries the status set just before this call, so callers must call setStatus first.
    localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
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
    boolean bool;
    if ((localPlaylistStatus != PlaylistStatus.LOADING) && (localPlaylistStatus != PlaylistStatus.EXPANDING))
      bool = false;
    else
      bool = true;
    return bool;
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    boolean bool;
    if ((localPlaylistStatus != PlaylistStatus.SAVING) && (localPlaylistStatus != PlaylistStatus.EXPANDING))
      bool = false;
    else
      bool = true;
    return bool;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // An in-progress save is left alone so a destroyed service does not abandon a half-written
    // file.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str1 = paramIntent.getAction();
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str4 = paramIntent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
      // The one-day default applies only when the intent lacks the extra; createLoadIntent always
      // supplies 0.
      long l = paramIntent.getLongExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str4 == null) || ("".equals(str4)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str4, null);
        return;
      }
      Playlist localPlaylist4 = loadPlaylist(str4, l);
      // Any cancel flag wins over a loaded result, so a cancelled load never replaces
      // currentPlaylist.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str4, null);
        return;
      }
      if (localPlaylist4 != null)
      {
        if (localPlaylist4 != null)
        {
          Intent localIntent5 = new Intent();
          localIntent5.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent5.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist4;
          localIntent5.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", str4);
          localIntent5.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", localPlaylist4.id);
          this.broadcastManager.sendBroadcast(localIntent5);
        }
        return;
      }
      Intent localIntent4 = new Intent();
      localIntent4.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent4.addCategory("android.intent.category.DEFAULT");
      // Status here is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist, or LOADING if the
      // loader failed or was cancelled internally.
      localIntent4.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS", this.status.name());
      localIntent4.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", str4);
      this.broadcastManager.sendBroadcast(localIntent4);
      return;
    }
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str2 = localPlaylist1.id;
      // Set to 1 only when a non-empty filename is given and saving after expansion was requested.
      int i1 = 0;
      int i = paramIntent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str3 = paramIntent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
      // A null filename still passes this check; savePlaylist then rejects it and reports
      // ERROR_SAVING.
      if ((!"".equals(str3)) && (paramIntent.getBooleanExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        i1 = 1;
      Playlist localPlaylist2;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
        localPlaylist2 = null;
      }
      else if (localPlaylist1 != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          // The new playlist keeps the current playlist's id and name plus its properties,
          // settings, options and extras; only the tracks come from the resource arrays.
          this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
          if (this.expander != null)
          {
            // The four resource ids default to 0, which is not a valid resource, so callers must
            // always supply them.
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            this.expander.creator = localPlaylist1.creator;
            this.expander.info = localPlaylist1.info;
            this.expander.annotation = localPlaylist1.annotation;
            this.expander.image = localPlaylist1.image;
            localPlaylist2 = this.expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
          else
          {
            localPlaylist2 = null;
          }
        }
        else
        {
          localPlaylist2 = null;
        }
      }
      else
      {
        localPlaylist2 = null;
      }
      // Checked after build because onStartCommand can cancel the expander from another thread
      // during addTracks.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str2);
        return;
      }
      if (localPlaylist2 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the expanded playlist; currentPlaylist is swapped to the expanded one
        // just after.
        AudioService.onPlaylistExpanded(localPlaylist2);
        if (localPlaylist2 != null)
        {
          Intent localIntent3 = new Intent();
          localIntent3.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist2;
          localIntent3.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
          this.broadcastManager.sendBroadcast(localIntent3);
        }
        if (i1 != 0)
          savePlaylist(localPlaylist2, str3);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str2);
      }
      return;
    }
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      String str7 = paramIntent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
      Playlist localPlaylist2 = currentPlaylist;
      savePlaylist(localPlaylist2, str7);
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here on the main thread instead of being queued, because the worker thread
    // may be busy with the very job being cancelled.
    if ((paramIntent != null) && ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392138_62d98e3952.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Stops the service, which triggers onDestroy's cancellation of any loader or expander still
      // pending.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
