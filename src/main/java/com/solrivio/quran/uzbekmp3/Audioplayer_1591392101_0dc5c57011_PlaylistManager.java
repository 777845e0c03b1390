/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so readStatus and the isLoading, isExpanding and isSaving checks can
 * query progress from another component. Playlists pass in and out through the static
 * sharedPlaylist field rather than through intents: the loaded and expanded broadcasts set it, and
 * expand and save read it. An expand therefore needs a playlist already in that field. Cancel
 * requests are caught in onStartCommand on the main thread and reach the running worker through
 * volatile flags and the loader and expander objects.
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

public class Audioplayer_1591392101_0dc5c57011_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate; every broadcast method depends on it, so none of them can run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this object
     * cancelled while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Error and not-loaded broadcasts send this value's name, so each path sets the status before
     * it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared in this class, so later load and expand intents
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is the only way a playlist passes
     * between this service and its callers.
     */
    private static Playlist sharedPlaylist;

    public Audioplayer_1591392101_0dc5c57011_PlaylistManager()
    {
        super("Audioplayer_1591392101_0dc5c57011_PlaylistManager");
    }

    /**
     * Writes the value both to the field and to preferences, keeping the in-memory status and the
     * value readStatus sees in step.
     */
    private void setStatus(PlaylistStatus statusArg)
    {
        status = statusArg;
        saveStatus("STATUS", status);
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
     * interrupted; the status tells these cases apart. If maxAge is zero or less, the age check is
     * skipped. Example: maxAge 86400000 with a timestamp 25 hours old gives an age of 90000000,
     * which exceeds maxAge, so the status becomes STALE and no playlist is built.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist rc = null;
        playlistStore = new Playlist.PlaylistLoader();

        if ( playlistStore != null ) {
            try {
                // The time is read before the load, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistStore.load (this, filename);
                // On cancel or interrupt the status is left at LOADING and null is returned; the
                // caller's cancellation checks decide what gets reported.
                if ( (!playlistStore.isCancelled()) && (!playlistStore.isInterrupted()) ) {
                    long age = now - playlistStore.timestamp;
                    // A negative age means the timestamp lies in the future; that case is also
                    // treated as stale.
                    if ( (maxAge > 0) && ((age < 0) || (age > maxAge)) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        rc = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(rc);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rc;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast. An IOException while writing falls through to the same ending.
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        if ( (playlist != null) && (filename != null) && !("".equals(filename)) ) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader (playlist);
            if ( playlistStore == null ) {
                return;
            }
            try {
                playlistStore.save (this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(broadcastSavedAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * The extras always include the current status name; the filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(broadcastErrorAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if ( filename != null ) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if ( playlistId != null ) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    static void setSharedPlaylist( Playlist playlist )
    {
        sharedPlaylist = playlist;
    }

    /**
     * Prefix for action strings only; the extra keys below use their own fixed prefix.
     */
    public static String getPackagePrefix()
    {
        return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392101_0dc5c57011.PlaylistManager.";
    }

    /**
     * Preferences file shared by saveStatus and readStatus; the status is stored under the key
     * "STATUS".
     */
    static final String PREFS_NAME = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392101_0dc5c57011.PlaylistManager";
    private static final String STATUS_EXTRA = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS";
    public static final String FILENAME_EXTRA = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME";
    public static final String MAX_AGE_EXTRA = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_ID_EXTRA = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String FILES_RES_ID_EXTRA = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String LOAD_ACTION = getPackagePrefix() + "action.LOAD";
    private static final String EXPAND_ACTION = getPackagePrefix() + "action.EXPAND";
    private static final String SAVE_ACTION = getPackagePrefix() + "action.SAVE";
    /**
     * The only public action; callers use it to stop work that is in progress.
     */
    public static final String CANCEL_ACTION = getPackagePrefix() + "action.CANCEL";
    private static final String BROADCAST_ERROR_ACTION = getPackagePrefix() + "broadcast.ERROR";
    private static String broadcastLoadedAction() { return getPackagePrefix() + "broadcast.PLAYLIST_LOADED"; }
    private static String broadcastNotLoadedAction() { return getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED"; }
    private static String broadcastExpandedAction() { return getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED"; }
    private static String broadcastSavedAction() { return getPackagePrefix() + "broadcast.PLAYLIST_SAVED"; }
    private static String broadcastErrorAction() { return BROADCAST_ERROR_ACTION; }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( (settings != null) && settings.contains("STATUS") ) {
            rc = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return rc;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING) ||
            (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand can end in savePlaylist when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) ||
            (currentStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * The loader is marked cancelled only when the status is not SAVING, so the loader of a save
     * in progress is left alone. The expander is cancelled whenever it is still running or
     * pending.
     */
    @Override
    public void onDestroy()
    {
        if ( (status != PlaylistStatus.SAVING) && (playlistStore != null) ) {
            if ( playlistStore.isRunning() || playlistStore.isPending() ) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( (expander != null) ) {
            if ( expander.isRunning() || expander.isPending() ) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so the new status can already be read from preferences once
     * setStatus returns.
     */
    private void saveStatus (String key, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( settings != null ) {
            SharedPreferences.Editor edit = settings.edit();
            if ( edit != null ) {
                edit.putString(key, value.name());
                edit.commit();
            }
        }
    }

    /**
     * Runs on the worker thread, one queued intent at a time, and dispatches on the action string.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ( intent != null ) {
            final String action = intent.getAction();

            if ( LOAD_ACTION.equals(action) ) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // If the extra is missing, the default max age is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);

                if ( (filename != null) && !("".equals(filename)) ) {
                    final Playlist playlist = loadPlaylist (filename, maxAge);
                    // Any cancellation signal, whether the flag, the loader or an earlier
                    // expander, turns the result into CANCELLED_LOADING. An interrupted load that
                    // was not cancelled still goes to broadcastNotLoaded, with the status still
                    // LOADING.
                    if ( !cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (expander == null || !expander.isCancelled()) ) {
                        if ( playlist != null ) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ( EXPAND_ACTION.equals(action) ) {

                setStatus(PlaylistStatus.EXPANDING);

                // The base playlist must already be in the shared field, normally from an earlier
                // load; if it is null, the result is ERROR_EXPANDING with no ids.
                final Playlist playlistStart = getSharedPlaylist();
                Playlist playlist = null;
                if ( playlistStart != null ) {

                    final String playlistId = playlistStart.id;

                    // The resource ids default to 0 when missing, so the caller must supply all
                    // four.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename disables the save after expanding. A null filename passes
                    // this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false :
                        intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

                    // Cancellation is checked once before the build starts; a cancel that arrives
                    // during the build is caught through expander.isCancelled below.
                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistStart.id);
                    } else if ( (playlistStart != null) ) {
                        final Resources res = getResources();
                        if ( res != null ) {
                            expander = new Playlist.PlaylistExpander (playlistStart.id, playlistStart.title);

                            if ( expander != null ) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander is built with only the id and title, so the
                                // remaining metadata is copied over from the base playlist here.
                                expander.source = playlistStart.sourceName;
                                expander.creator = playlistStart.creator;
                                expander.info = playlistStart.info;
                                expander.annotation = playlistStart.annotation;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If getResources returned null, playlist is still null here and the result is
                    // ERROR_EXPANDING.
                    if ( (expander == null || !expander.isCancelled()) ) {
                        if ( playlist != null ) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist first; broadcastExpanded
                            // then replaces the shared playlist with it.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastExpanded(playlist);
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if ( saveAfterExpanding ) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError (null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
                }

            } else if ( SAVE_ACTION.equals(action) ) {

                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                final Playlist playlistSaved = getSharedPlaylist();
                savePlaylist(playlistSaved, filename);
                    
            } else if ( CANCEL_ACTION.equals(action) ) {

                // handled in onStartCommand

            }
        }
    }

    /**
     * Runs on the main thread while the worker may be busy, which is why cancellation works
     * through flags here instead of through the queue. The cancel intent is still passed to super,
     * so it is queued and later reaches onHandleIntent, where nothing is done with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( CANCEL_ACTION.equals(action) ) {
                cancelled = true;
                if ( playlistStore != null ) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels the loader and expander
                // again when they are still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist sends no broadcast at all; otherwise the intent carries only the filename
     * and id.
     */
    private void broadcastLoaded (String filename, Playlist playlist)
    {
        if ( playlist != null ) {
            Intent intent = new Intent();
            intent.setAction(broadcastLoadedAction());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // the playlist itself is handed over through the shared static field
            setSharedPlaylist( playlist );
            intent.putExtra(FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells the receiver why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING,
     * or LOADING after an interrupt.
     */
    private void broadcastNotLoaded (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(broadcastNotLoadedAction());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded (Playlist playlist)
    {
        if ( playlist != null ) {
            Intent intent = new Intent();
            intent.setAction(broadcastExpandedAction());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // the playlist itself is handed over through the shared static field
            setSharedPlaylist( playlist );
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Passes a max age of 0, which turns off the staleness check, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent (Context context, String filename)
    {
        Intent intent = new Intent(LOAD_ACTION,
            null, context, Audioplayer_1591392101_0dc5c57011_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

}
