/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can query it through the
 * static getStatus helpers. Load reads a file with PlaylistLoader and rejects it as stale if it is
 * too old. Expand rebuilds the static current playlist from four resource string arrays and can
 * save the result afterwards. Save writes the current playlist to a file. A cancel request is
 * caught in onStartCommand on the main thread, and the worker checks those flags after each load
 * or expand.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1591392194_aba1281fea_PlaylistManager extends IntentService {

    /**
     * Volatile because onDestroy and the broadcast senders read it, while the worker thread writes
     * it through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These constants are built from getActionPrefix when the class is initialized, so all of them
     * share that prefix.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_NOT_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * createLoadIntent always sets this to 0, which turns off the age check. When the extra is
     * absent, onHandleIntent uses ONE_DAY_IN_MILLISECS instead.
     */
    private static final String EXTRA_MAX_AGE = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;
    public static final String EXTRA_STATUS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file whose only entry is PREF_STATUS, holding the name of the last
     * status that was set.
     */
    private static final String PREFS_NAME = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is shared by every caller in the process.
     */
    private static Playlist currentPlaylist = null;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;


    public Audioplayer_1591392194_aba1281fea_PlaylistManager() {
        super("Audioplayer_1591392194_aba1281fea_PlaylistManager");
    }

    // prefix shared by this service's actions and broadcasts
    public static String getActionPrefix() {
        return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392194_aba1281fea.PlaylistManager.";
    }
    /**
     * Builds a load request with a max age of 0, so the loaded file is accepted however old it is.
     */
    static Intent createLoadIntent(Context c, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audioplayer_1591392194_aba1281fea_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Returns a playlist only on the fresh path. It returns null when the load is cancelled or
     * interrupted (status stays LOADING), when the file is stale, when it is missing (NOT_FOUND)
     * or when an IOException occurs (ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the file's age is measured from the start of the load and
                // the time spent reading does not count.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if ((!loader.isCancelled()) && (!loader.isInterrupted())) {

                    // check age
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 25 h old, age is 90000000 and
                    // greater than maxAge, so the status is STALE and null is returned. A
                    // timestamp in the future makes age negative and is also stale. A maxAge of 0
                    // or less skips both checks.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // notify AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. A successful
     * save returns early, so only failures reach the error broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader with one that wraps the playlist. onDestroy does not cancel
            // the loader while the status is SAVING, so a save in progress can finish.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Stores the enum name. commit writes synchronously, so getStatus sees the new value as soon
     * as this returns.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference always move
     * together.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    /**
     * Reads the persisted value rather than the field, so it works from any ContextWrapper without
     * the service running. It returns UNKNOWN if no status has ever been stored. A stored string
     * that names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Null until a load or expand broadcast, or an outside caller, sets it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The send methods use broadcastManager, so they depend on onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked CANCELLED, unless a save is in progress.
        // An active expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes queued intents here one at a time, so load, expand and save never
        // overlap within one service instance.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even an immediate error
                // moves the status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, ONE_DAY_IN_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // even when a playlist was built.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        // A null result that was not cancelled means STALE, NOT_FOUND,
                        // ERROR_LOADING or an interrupted load. The status is sent in the
                        // not-loaded broadcast so receivers can tell these cases apart.
                        if (p != null) {
                            sendLoadedBroadcast(p, filename);
                        } else {
                            sendNotLoadedBroadcast(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding requires a playlist already set by an earlier load or expand. Without
                // one, the request fails with ERROR_EXPANDING and no filename or ID in the
                // broadcast.
                Playlist original = getCurrentPlaylist();
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String id = original.id;
                // Each ID defaults to 0. Resources.getStringArray throws NotFoundException for an
                // invalid ID, so callers must supply all four extras.
                int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename passes this test, because
                // "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist p = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, original.id);
                } else if (original != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesArrayResId);
                            String[] titles = res.getStringArray(titlesArrayResId);
                            String[] descriptions = res.getStringArray(descriptionsArrayResId);
                            String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                            // Copies the original playlist's metadata onto the expanded one, so
                            // only the tracks come from the resources.
                            expander.info = original.info;
                            expander.image = original.image;
                            expander.creator = original.creator;
                            expander.annotation = original.annotation;
                            p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancellation during addTracks or build wins over any playlist that was
                // produced.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, id);
                } else if (p != null) {
                    // EXPANDED is recorded and broadcast before the optional save, so receivers
                    // get the new playlist even if saving then fails. In that case the status ends
                    // as ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify AudioService
                    AudioService.onPlaylistExpanded(p);
                    sendExpandedBroadcast(p);
                    if (saveAfterExpanding) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist p = getCurrentPlaylist();
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // to be handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
       // work already running on the worker thread right away. super.onStartCommand still queues
       // the cancel intent, and onHandleIntent ignores it.
       if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the loader and expander
            // cancellation.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets currentPlaylist before broadcasting, so a receiver that calls getCurrentPlaylist sees
     * the new playlist.
     */
    private void sendLoadedBroadcast(Playlist p, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(p);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(Playlist p) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(p);
        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell why no playlist was produced.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null filename or playlist ID is left out of the intent instead of being sent as a null
     * extra.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

}
