/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records its progress in a
 * volatile field and in private shared preferences, so the static status helpers can read it from
 * any context, and outcomes are reported through local broadcasts built from the constants below.
 * Load reads a stored playlist and, if it is new enough, hands it to AudioService and makes it the
 * shared static current playlist. Expand rebuilds the current playlist from string-array resources
 * and may then save it, and save writes the current playlist to a file. A cancel intent is seen in
 * onStartCommand on the main thread, where it sets a flag, cancels any active loader or expander
 * and stops the service.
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

public class AudioplayerPlaylistManager extends IntentService {
    private static final String TAG = "Audioplayer_1591392115_88d7611fb8_PlaylistManager";
    /**
     * Prefix for actions, broadcasts and the preferences file name; getPrefix returns it with a
     * trailing dot so receivers can match these strings.
     */
    private static final String PKG = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392115_88d7611fb8.PlaylistManager";
    // Intent extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PKG = "com.solrivio.quran.uzbekmp3.PlaylistManager";
    private static final String ACTION_LOAD = PKG + ".action.LOAD";
    private static final String ACTION_EXPAND = PKG + ".action.EXPAND";
    private static final String ACTION_SAVE = PKG + ".action.SAVE";
    private static final String ACTION_CANCEL = PKG + ".action.CANCEL";
    /**
     * Public broadcast actions that receivers register for; every broadcast sent here also carries
     * the default category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PKG + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PKG + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = PKG + ".broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = EXTRA_PKG + ".extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PKG + ".extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PKG + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PKG + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PKG + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is kept under one key in a preferences file named after PKG, so it outlives this
     * service instance.
     */
    private static final String PREFS_NAME = PKG;
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by setStatus; the broadcasts take the status from
     * here rather than from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared within this instance, so once set, any later load
     * or expand on the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static so it survives across service instances and can be read or replaced by other classes;
     * expand and save start from it, and the loaded and expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    public AudioplayerPlaylistManager() {
        super(TAG);
    }

    /**
     * Updates the field and persists the value synchronously, so a getStatus call made after this
     * returns sees the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(PREFS_STATUS, newStatus);
    }

    /**
     * Reads the status persisted by setStatus and gives UNKNOWN when nothing was stored yet;
     * valueOf throws if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            newStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    public static String getPrefix() {
        return PKG + ".";
    }

    /**
     * These checks use the persisted status, so they work for callers outside the service even
     * when no instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Uses commit rather than apply, blocking until the value is written.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Intent for a load of the named file; pass it to startService to queue it on the worker
     * thread.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero accepts the stored playlist regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast helper, since all five use this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread so it takes effect while a load or expand is still
        // running on the worker thread.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (this.loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass; onHandleIntent has no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is writing the file, so it is left alone; otherwise a pending
        // or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && ((loader != null) && (loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24 × 60 × 60 × 1000 = 86400000 ms) when the extra is
                // absent; createLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                handleActionLoad(filename, maxAge);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int itemsRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after the expand needs a non-empty file name; a null name passes this
                // test and is then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                handleActionExpand(itemsRes, titlesRes, descriptionsRes, trackTypesRes, saveAfter, filename);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist, not one carried by the intent; savePlaylist
                // reports an error if none is set.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private void handleActionLoad(String filename, long maxAge) {
        // A null or empty name fails at once with ERROR_LOADING, before any loader is created.
        if ((filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Discard the result if loading or expanding was cancelled meanwhile
        if (cancelled
                || ((loader != null) && loader.isCancelled())
                || ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else if (playlist != null) {
            broadcastPlaylistLoaded(playlist, filename, null);
        } else {
            // Reports the status loadPlaylist left behind, for example STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcastPlaylistNotLoaded(status, filename, null);
        }
    }

    // Tries to load the playlist from storage.
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Get the current time
                long currentTimestamp = System.currentTimeMillis();
                // Load the playlist
                loader.load(this, filename);
                // If loading was neither cancelled nor failed, use the loader to extract the playlist
                if (!loader.isCancelled() && !loader.isInterrupted()) {
                    // Check the age and return it if it's fresh, otherwise report that it's stale
                    long age = currentTimestamp - loader.timestamp;
                    // A maxAge of 0 or less accepts any age; otherwise the age must fall in
                    // 0..maxAge, so a timestamp in the future counts as stale. Example: maxAge
                    // 86400000 and a file saved 90000000 ms ago gives STALE.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the broadcast in handleActionLoad makes this
                        // playlist current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void handleActionExpand(int itemsRes, int titlesRes, int descriptionsRes, int trackTypesRes,
                                    boolean saveAfterExpanding, String filename) {
        Playlist playlist = null;
        // Expansion always starts from the static current playlist; without one it fails at once.
        Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        // Kept so the later error broadcasts can name the playlist even when no new playlist is
        // built.
        String playlistID = oldPlaylist.id;
        if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
        } else {
            Resources res = getResources();
            if (res != null) {
                // Kept in the field so a cancel can reach it while addTracks runs.
                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                if (expander != null) {
                    String[] items = res.getStringArray(itemsRes);
                    String[] titles = res.getStringArray(titlesRes);
                    String[] descriptions = res.getStringArray(descriptionsRes);
                    String[] trackTypes = res.getStringArray(trackTypesRes);
                    // Copy the properties of the current playlist
                    expander.info = oldPlaylist.info;
                    expander.info = oldPlaylist.info;
                    expander.creator = oldPlaylist.creator;
                    expander.source = oldPlaylist.sourceName;
                    // Add the expanded tracks and create the final playlist
                    playlist = expander.addTracks(items, titles, descriptions, trackTypes).build();
                }
            }
        }
        // Checked after building, so a cancel that arrives during expansion discards the result
        // even though a playlist was built.
        if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
            return;
        }
        if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist here, and the broadcast below carries the
            // expanded one and makes it current.
            AudioService.onPlaylistExpanded(playlist);
            // Makes the expanded playlist current before any save, so a later ACTION_SAVE writes
            // the expanded one.
            broadcastPlaylistExpanded(playlist);
            // Save the expanded playlist if requested
            if (saveAfterExpanding) {
                // Runs on the same worker thread, so the saved or error broadcast follows the
                // expanded one.
                savePlaylist(playlist, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING; otherwise writes through
     * a loader wrapping the playlist and reports SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(com.solrivio.quran.uzbekmp3.PlaylistStatus.SAVING);
            // Replaces the loader field, which is why onDestroy leaves the loader alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(com.solrivio.quran.uzbekmp3.PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }

    }

    /**
     * Carries the current status so receivers can tell which step failed or was cancelled; the
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename, String playlistID) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
            // The current playlist is replaced just before sending, so a receiver that calls
            // getCurrentPlaylist sees the loaded one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Takes the status as a parameter, and the file name is put even when null.
     */
    private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

}
