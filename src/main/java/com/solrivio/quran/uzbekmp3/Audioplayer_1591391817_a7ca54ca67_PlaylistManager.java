/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through in-process local broadcasts. Progress is kept as a
 * PlaylistStatus, both in a field and in a private SharedPreferences file, so other components can
 * query it with readStatus and the is... helpers. The playlist is kept in a static field: load and
 * expand replace it, and expand and save read it, so one of those or setCurrentPlaylist must run
 * first or they report an error. A cancel intent is handled in onStartCommand on the main thread,
 * where it marks the active loader and expander cancelled and stops the service.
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

public class Audioplayer_1591391817_a7ca54ca67_PlaylistManager extends IntentService
{
   /**
    * Last value passed to setStatus; volatile because onDestroy and onStartCommand read it on the
    * main thread while onHandleIntent writes it on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Loader of the current load or save request, replaced by each one; a cancel or onDestroy sets
    * its state to CANCELLED from the main thread.
    */
   private volatile Playlist.PlaylistLoader storage;
   /**
    * Expander of the most recent expand request; it stays set after that request ends and is
    * cancelled by a cancel intent or onDestroy.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a cancel intent and never reset for the life of this service instance, so later
    * load or expand requests in the same instance end as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
    * below can use it.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Static, so it outlives a single service instance and is shared with callers in the same
    * process; nothing synchronizes access to it.
    */
   private static Playlist currentPlaylist;

   /**
    * Matches the start of every ACTION_ constant below, both requests and broadcasts, but not the
    * EXTRA_ keys, which use a shorter prefix.
    */
   public static String getActionPrefix()
   {
      return "com.solrivio.quran.uzbekmp3.Audioplayer_1591391817_a7ca54ca67.PlaylistManager.";
   }

   private static final String ACTION_LOAD =
       "com.solrivio.quran.uzbekmp3.Audioplayer_1591391817_a7ca54ca67.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE =
       "com.solrivio.quran.uzbekmp3.Audioplayer_1591391817_a7ca54ca67.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND =
       "com.solrivio.quran.uzbekmp3.Audioplayer_1591391817_a7ca54ca67.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL =
       "com.solrivio.quran.uzbekmp3.Audioplayer_1591391817_a7ca54ca67.PlaylistManager.action.CANCEL";

   /**
    * Broadcast actions, sent only through LocalBroadcastManager, so only receivers in this process
    * get them.
    */
   private static final String ACTION_PLAYLIST_LOADED =
       "com.solrivio.quran.uzbekmp3.Audioplayer_1591391817_a7ca54ca67.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED =
       "com.solrivio.quran.uzbekmp3.Audioplayer_1591391817_a7ca54ca67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_SAVED =
       "com.solrivio.quran.uzbekmp3.Audioplayer_1591391817_a7ca54ca67.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_PLAYLIST_EXPANDED =
       "com.solrivio.quran.uzbekmp3.Audioplayer_1591391817_a7ca54ca67.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_ERROR =
       "com.solrivio.quran.uzbekmp3.Audioplayer_1591391817_a7ca54ca67.PlaylistManager.broadcast.ERROR";

   private static final String EXTRA_FILENAME =
       "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID =
       "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
       "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID =
       "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS =
       "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
       "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Name of the private SharedPreferences file that holds the status under the STATUS_NAME key.
    */
   private static final String DATA_NAME = "com.solrivio.quran.uzbekmp3.Audioplayer_1591391817_a7ca54ca67.PlaylistManager";
   private static final String STATUS_NAME = "STATUS";

   public Audioplayer_1591391817_a7ca54ca67_PlaylistManager()
   {
      super("Audioplayer_1591391817_a7ca54ca67_PlaylistManager");
   }

   /**
    * Builds an explicit intent for this service. Intents that omit the max-age extra get the
    * default of 86400000 ms, or 24 hours, in onHandleIntent.
    */
   static Intent createLoadIntent(Context ctx, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1591391817_a7ca54ca67_PlaylistManager.class);

      intent.putExtra(EXTRA_FILENAME, filename);
      // a maximum age of 0 disables the staleness check
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      return intent;
   }

   /**
    * Returns the playlist only when the file loaded completely and is fresh enough, otherwise
    * null. Example: with maxAgeMillis 86400000 and a file timestamp two days old, fileAge is
    * 172800000, which is over the limit, so the status becomes STALE. A timestamp in the future
    * gives a negative age and is treated as stale too.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist p = null;

      storage = new Playlist.PlaylistLoader();

      if (storage != null)
      {
         try
         {
            // Taken before the load so that time spent reading the file does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            storage.load(this, filename);

            // When the loader was cancelled or interrupted, no status is set here and null is
            // returned, so the status stays LOADING for the caller to examine.
            if (!storage.isCancelled() && !storage.isInterrupted())
            {
               long fileAge = now - storage.timestamp;

               if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  p = storage.createPlaylist(this);

                  setStatus(PlaylistStatus.FRESH);
                  // AudioService learns of the playlist before the caller sends PLAYLIST_LOADED.
                  AudioService.onPlaylistLoaded(p);
               }
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for NOT_FOUND to be recorded.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return p;
   }

   // returns UNKNOWN if no status has been stored yet
   static PlaylistStatus readStatus(ContextWrapper ctx)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences settings = ctx.getSharedPreferences(DATA_NAME, Context.MODE_PRIVATE);

      if (settings != null && settings.contains(STATUS_NAME))
      {
         status = PlaylistStatus.valueOf(settings.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Lets other components set the playlist that later expand and save requests work on.
    */
   static void setCurrentPlaylist(Playlist currentPlaylist)
   {
      Audioplayer_1591391817_a7ca54ca67_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper ctx)
   {
      return readStatus(ctx) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper ctx)
   {
      PlaylistStatus status = readStatus(ctx);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper ctx)
   {
      PlaylistStatus status = readStatus(ctx);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist, a null filename or an empty filename skips straight to the ERROR_SAVING
      // path below.
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         storage = new Playlist.PlaylistLoader(playlist);

         if (storage != null)
         {
            try
            {
               storage.save(this, filename);

               setStatus(PlaylistStatus.SAVED);

               broadcastPlaylistSaved(filename);
               // Returns early so a successful save does not fall through to the error status.
               return;
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }

      // Reached on invalid input and also after an IOException.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Carries the current status name so receivers can tell which operation failed and why, so
    * setStatus must run before this call. The filename and id are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent errorIntent = new Intent();

      errorIntent.setAction(ACTION_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null)
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      broadcastManager.sendBroadcast(errorIntent);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent savedIntent = new Intent();

      savedIntent.setAction(ACTION_PLAYLIST_SAVED);
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(savedIntent);
   }

   /**
    * Keeps the field and the stored copy in step, so readers in other components see the same
    * value as this service.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      storeStatus(STATUS_NAME, status);
   }

   private void storeStatus(String key, PlaylistStatus status)
   {
      SharedPreferences settings = getSharedPreferences(DATA_NAME, Context.MODE_PRIVATE);

      if (settings != null)
      {
         SharedPreferences.Editor prefEditor = settings.edit();

         if (prefEditor != null)
         {
            prefEditor.putString(key, status.name());
            // commit writes synchronously, blocking the worker thread until the status is stored,
            // before the next step runs.
            prefEditor.commit();
         }
      }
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
      // a running save is never interrupted
      if (status != PlaylistStatus.SAVING)
      {
         if (storage != null && (storage.isPending() || storage.isRunning()))
         {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }

      if (expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // IntentService calls this on one worker thread for each queued intent in turn, so requests
      // never overlap.
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding is true as
            // soon as handling starts.
            setStatus(PlaylistStatus.LOADING);

            final String param1 = intent
                .getStringExtra(EXTRA_FILENAME);
            final long maxAgeInMillis =
                intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000);

            Playlist loaded = null;

            if (param1 != null && !"".equals(param1))
            {
               loaded = loadPlaylist(param1, maxAgeInMillis);
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(param1, null);
               return;
            }

            // Cancellation is checked before the result, so a playlist that finished loading is
            // still reported as CANCELLED_LOADING. Since && binds tighter than ||, each null check
            // guards only its own object.
            if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(param1, null);
            }
            else if (loaded != null)
            {
               if (loaded != null)
               {
                  Intent doneIntent = new Intent();

                  doneIntent.setAction(ACTION_PLAYLIST_LOADED);
                  doneIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  // The current playlist is replaced before the broadcast, so receivers can fetch
                  // it with getCurrentPlaylist.
                  setCurrentPlaylist(loaded);

                  doneIntent.putExtra(EXTRA_FILENAME, param1);
                  doneIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                  broadcastManager.sendBroadcast(doneIntent);
               }
            }
            else
            {
               // The status sent here tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
               // or LOADING when the loader stopped early.
               Intent errorIntent = new Intent();

               errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
               errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
               errorIntent.putExtra(EXTRA_STATUS, status.name());
               errorIntent.putExtra(EXTRA_FILENAME, param1);

               broadcastManager.sendBroadcast(errorIntent);
            }

            return;
         }

         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            String curPlaylistId = null;
            Playlist expanded = null;
            int resFilesId = 0;
            int resTitlesId = 0;
            int resDescriptionsId = 0;
            int resTrackTypesId = 0;
            String filename = null;
            boolean saveAfterExpanding = false;
            // Expansion needs a current playlist from an earlier load, expand or
            // setCurrentPlaylist; without one the request ends at ERROR_EXPANDING below.
            Playlist current = getCurrentPlaylist();

            if (current != null) {
                curPlaylistId = current.id;
                final Resources res = getResources();
                resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a non-empty filename; savePlaylist
                // also rejects a null filename.
                saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                } else if (current != null && res != null) {
                    expander = new Playlist.PlaylistExpander(current.id, current.title);
                    if (expander != null) {
                        String[] arFiles = res.getStringArray(resFilesId);
                        String[] arTitles = res.getStringArray(resTitlesId);
                        String[] arDescriptions = res.getStringArray(resDescriptionsId);
                        String[] arTrackTypes = res.getStringArray(resTrackTypesId);

                        // The expanded playlist takes its creator, info, annotation and image from
                        // the current playlist.
                        this.expander.creator = current.creator;
                        this.expander.info = current.info;
                        this.expander.annotation = current.annotation;
                        this.expander.image = current.image;

                        expanded = this.expander.addTracks(
                                arFiles, arTitles, arDescriptions, arTrackTypes).build();
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Cancellation during expansion is checked before the result, so a built playlist is
            // discarded when the expander was cancelled.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, curPlaylistId);
                return;
            } else if (expanded != null) {
                // Order on success: store EXPANDED, tell AudioService, replace the current
                // playlist, broadcast, and only then save if asked.
                setStatus(PlaylistStatus.EXPANDED);
                // The service is given the expanded playlist.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent doneIntent = new Intent();
                    doneIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expanded);
                    doneIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(doneIntent);
                }
                // The save comes after the broadcast, so receivers of PLAYLIST_EXPANDED may
                // already see the status SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            }

            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, curPlaylistId);
            }

            return;
         }

         else if (ACTION_SAVE.equals(action))
         {
            // SAVING is stored at once; savePlaylist stores it again only when its inputs are
            // valid.
            setStatus(PlaylistStatus.SAVING);

            Playlist current = getCurrentPlaylist();
            String filename =
                intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(current, filename);

            return;
         }

         else if (ACTION_CANCEL.equals(action))
         // cancellation itself is handled in onStartCommand
         {
            return;
         }
      }
   }

   /**
    * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes effect
    * even while the worker is still busy with a load or expand.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;

            if (storage != null)
            {
               storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }

            // Stopping the service leads to onDestroy, which also cancels the loader and expander
            // and ends the queue, so requests that have not started yet are dropped.
            stopSelf();
         }
      }

      // The superclass queues the intent for onHandleIntent, so every intent, cancel included,
      // still reaches the worker thread.
      return super.onStartCommand(intent, flags, startId);
   }
}
