/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from the intent's action. LOAD reads a file through a Playlist.PlaylistLoader.
 * EXPAND builds a larger playlist from four string-array resources through a
 * Playlist.PlaylistExpander. SAVE writes the current playlist. Results go out as local broadcasts,
 * and a loaded or expanded playlist also goes to AudioService. The static currentPlaylist carries
 * state between requests, and each status change is also stored in private shared preferences so
 * the static is…/readStatus helpers can answer without a service instance; CANCEL is acted on in
 * onStartCommand before it is queued.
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

public class Audioplayer_1591392072_e812ada1f4_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance. A successful LOAD or EXPAND and
   * setCurrentPlaylist write it; EXPAND, SAVE and getCurrentPlaylist read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
   * Once set, it stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Kept in fields, volatile like the loader below, so onStartCommand and onDestroy on the main
   * thread can cancel work that onHandleIntent is running.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Last status set by this instance; setStatus mirrors it into preferences, and broadcastError
   * sends it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1591392072_e812ada1f4_PlaylistManager()
  {
    super("Audioplayer_1591392072_e812ada1f4_PlaylistManager");
  }
  
  // A max age of 0 disables the staleness check when loading.
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.action.LOAD", null, context, Audioplayer_1591392072_e812ada1f4_PlaylistManager.class);
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Each request gets a new loader; storing it in the field lets a CANCEL arriving mid-load
    // reach it.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus playlistStatus;
      try
      {
        // The time is taken before loading, so age is measured from when the request started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled or interrupted load returns null without changing the status; onHandleIntent
        // then checks loader.isCancelled to report the cancel.
        if ((!loader.isCancelled()) && (!loader.isInterrupted()))
        {
          long age = now - loader.timestamp;
          // Example: with maxAgeMillis 86400000 and a file stamped 25 hours earlier, age is
          // 90000000, which exceeds the limit, so the result is STALE and null. A timestamp in the
          // future gives a negative age and is also STALE.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // Only a fresh, complete load builds the playlist and hands it to AudioService;
          // currentPlaylist is replaced later, in onHandleIntent.
          playlist = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file becomes NOT_FOUND and any other IOException becomes ERROR_LOADING. Both
        // return null, which onHandleIntent reports as PLAYLIST_NOT_LOADED carrying this status.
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
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    // Same preferences file that persistStatus writes, so any ContextWrapper in the app sees the
    // last status.
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    if (preferences != null)
    {
      if (preferences.contains("STATUS")) {
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlaylistStatus constant.
        storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return storedStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
    // broadcast below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        // An IOException here falls through to the ERROR_SAVING path below.
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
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
   * The field and the stored copy are updated together, so broadcasts and the static readers
   * report the same value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    persistStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void persistStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call made right after this sees the new
        // value.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Sends the current status field, so callers set the failure status before calling this.
    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the stored status, not a live field, so they work without a reference to
   * the service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    if ((currentStatus != PlaylistStatus.LOADING) && (currentStatus != PlaylistStatus.EXPANDING)) {
      return false;
    }
    return true;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    if ((currentStatus != PlaylistStatus.SAVING) && (currentStatus != PlaylistStatus.EXPANDING)) {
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
    // While the status is SAVING the loader is left running; otherwise a pending or running load
    // is marked cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent is ignored.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
      // If the extra is absent the limit is 86400000 ms, that is 24 hours; createLoadIntent always
      // sends 0.
      long maxAgeMillis = intent.getLongExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation is checked after loading, so a load cut short by CANCEL reports
      // CANCELLED_LOADING rather than a not-loaded result.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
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
          broadcast.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced before the broadcast goes out, so receivers calling
          // getCurrentPlaylist get the new playlist.
          currentPlaylist = playlist;
          broadcast.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
        return;
      }
      // Reached for a stale, missing, unreadable or interrupted load. The STATUS extra tells
      // which, and it stays LOADING for an interrupt without a cancel.
      Intent broadcast = new Intent();
      broadcast.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS", status.name());
      broadcast.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(broadcast);
      return;
    }
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.action.EXPAND".equals(action))
    {
      this.setStatus(PlaylistStatus.EXPANDING);
      // Snapshot of the shared playlist; its id is kept for the error broadcasts below.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      // Each resource id defaults to 0 when absent; getStringArray needs a valid array id for all
      // four.
      int filesResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A null filename still passes the empty check, so the flag can be true. savePlaylist then
      // rejects the name and reports ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist;
      if (cancelled)
      {
        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        this.broadcastError(null, sourcePlaylist.id);
        expandedPlaylist = null;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = this.getResources();
        if (resources != null)
        {
          // The expander takes its id and title from the source playlist. The source's creator,
          // info, annotation and image are copied onto it before the tracks are added.
          this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.creator = sourcePlaylist.creator;
            this.expander.info = sourcePlaylist.info;
            this.expander.annotation = sourcePlaylist.annotation;
            this.expander.image = sourcePlaylist.image;
            // The four arrays are passed in the order files, titles, descriptions, track types.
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
      // A cancel from onStartCommand during expansion takes priority over both the error and
      // success paths.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        this.broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, playlistId);
        return;
      }
      // EXPANDED is stored before AudioService and broadcast receivers are notified.
      this.setStatus(PlaylistStatus.EXPANDED);
      // Receives the expanded playlist.
      AudioService.onPlaylistExpanded(expandedPlaylist);
      if (expandedPlaylist != null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // The expanded playlist replaces the shared one, so a later SAVE writes the expanded
        // version.
        currentPlaylist = expandedPlaylist;
        broadcast.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcast);
      }
      // If saving fails, the status moves from EXPANDED to ERROR_SAVING after the
      // PLAYLIST_EXPANDED broadcast has already gone out.
      if (saveAfterExpanding) {
        savePlaylist(expandedPlaylist, filename);
      }
      return;
    }
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // With no current playlist, or a missing filename in the intent, savePlaylist ends in
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME"));
      return;
    }
    // The queued CANCEL does nothing here; its effect already happened in onStartCommand.
    if ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.action.CANCEL".equals(action)) {
      return;
    }
  }
  
  // Cancellation is handled here, before the intent is queued, so it can stop work in progress.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.solrivio.quran.uzbekmp3.Audioplayer_1591392072_e812ada1f4.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // The flags are set on the main thread while the worker may be mid-request; onHandleIntent
      // checks them after the loader or expander returns.
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // super still queues the CANCEL intent, which onHandleIntent then ignores.
    return super.onStartCommand(intent, flags, startId);
  }
}
