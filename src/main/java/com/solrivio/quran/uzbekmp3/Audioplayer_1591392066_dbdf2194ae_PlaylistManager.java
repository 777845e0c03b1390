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
 * Runs on the single IntentService worker thread, so load, expand and save requests are handled
 * one at a time in arrival order; only cancel is acted on earlier, in onStartCommand on the main
 * thread.
 */
public class Audioplayer_1591392066_dbdf2194ae_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Values for prefs
     */
    private static final String PREFS_NAME = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392066_dbdf2194ae.PlaylistManager";
    /**
     * Status is mirrored into shared prefs so other components can read it through getStatus
     * without a reference to this service.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The playlist store used to load and save a playlist.
     */
    private volatile Playlist.PlaylistLoader playlistStore = null;

    /**
     * The playlist expander used to build a playlist.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Broadcast manager.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Current status of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Cancelled?
     */
    private volatile boolean cancelled = false;

    //region Constructor and intent builder methods

    /**
     * Standard no-args constructor.
     */
    public Audioplayer_1591392066_dbdf2194ae_PlaylistManager() {
        super("Audioplayer_1591392066_dbdf2194ae_PlaylistManager");
    }

    /**
     * @param context
     *            The context that will be creating the intent.
     * @param filename
     *            The filename of the playlist to load.
     * @return Intent that should be used to launch the playlist manager service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null, context,
                Audioplayer_1591392066_dbdf2194ae_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a load started from here
        // accepts a playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    //endregion

    //region Lifecycle methods

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel must be handled here rather than in onHandleIntent, because a cancel intent queued
     * behind a long load would only run after that load had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // Flags the running loader directly so its work in progress can see the
                    // cancellation; the loader and expander fields are volatile for this
                    // cross-thread write.
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so a cancel or teardown does not cut a write short;
        // only loading or parsing is stopped.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    //endregion

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            24 * 3600 * 1000); /* Hours, minutes, secs, millisecs */
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, (String)null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancelled load is reported
                // as CANCELLED_LOADING even when a playlist came back.
                if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String)null);
                } else if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    // Covers stale, not-found and I/O-error results; the status set by
                    // loadPlaylist is sent with the broadcast so receivers can tell these apart.
                    broadcastNotLoaded(filename);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the shared static playlist, which an earlier load or expand must
            // have set through the broadcast methods.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, (String)null);
                return;
            }
            String playlistId = playlist.id;
            final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs both the flag and a filename; a null filename passes
            // this test and is then refused in savePlaylist.
            final boolean save = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, playlist.id);
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    String[] files = null, titles = null, descriptions = null, trackTypes = null;
                    expander = new Playlist.PlaylistExpander(
                            playlist.id, playlist.title);
                    if (expander != null) {
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        expander.creator = playlist.creator;
                        expander.info = playlist.info;
                        expander.annotation = playlist.annotation;
                        expander.image = playlist.image;
                        expandedPlaylist =
                                expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist is published via broadcastExpanded, which also makes it
                // the current playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastExpanded(expandedPlaylist);
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            /* Cancelling is handled in onStartCommand */
        }
    }

    //region Load and save

    /**
     * Loads the given playlist file.
     * @param filename The filename of the playlist to load.
     * @param maxAgeMillis The maximum age of the playlist, in milliseconds.
     * @return The playlist, or null if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.isInterrupted()) {
                    return null;
                }
                // savedTimeMillis is compared with the time taken before the load; a negative
                // difference means a save time in the future and counts as stale.
                long diffMillis = currentTimeMillis - playlistStore.timestamp;
                // With maxAgeMillis at 0 or below any age is accepted; e.g. with 86,400,000 a
                // playlist saved 25 hours ago is STALE and null is returned.
                if (maxAgeMillis > 0 && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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

    /**
     * Saves the given playlist file.
     * @param playlist The playlist to save.
     * @param filename The filename under which it will be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy and a cancel act on the save loader from
            // here on.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, (String)null);
                }
            }
        }
    }
    //endregion

    //region Broadcast methods

    /**
     * Broadcasts that the playlist was loaded successfully.
     * @param filename The filename of the playlist in the local storage; not the ID.
     * @param playlist The playlist.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent rc = new Intent();
        rc.setAction(BROADCAST_PLAYLIST_LOADED);
        rc.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before the broadcast is sent so receivers that read
        // getCurrentPlaylist see the new one.
        setCurrentPlaylist(playlist);
        rc.putExtra(EXTRA_FILENAME, filename);
        rc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(rc);
    }

    /**
     * Broadcasts that the playlist was expanded successfully.
     * @param playlist The playlist.
     */
    private void broadcastExpanded(Playlist playlist) {
        Intent rc = new Intent();
        rc.setAction(BROADCAST_PLAYLIST_EXPANDED);
        rc.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        rc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(rc);
    }

    /**
     * Broadcasts that the playlist was not loaded successfully.
     * @param filename The filename of the playlist in the local storage; not the ID.
     */
    private void broadcastNotLoaded(String filename) {
        Intent rc = new Intent();
        rc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        rc.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell stale, missing and failed loads apart.
        rc.putExtra(EXTRA_STATUS, status.name());
        rc.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(rc);
    }

    /**
     * Broadcasts that the playlist was saved successfully.
     * @param filename The filename of the playlist in the local storage; not the ID.
     */
    private void broadcastSaved(String filename) {
        Intent rc = new Intent();
        rc.setAction(BROADCAST_PLAYLIST_SAVED);
        rc.addCategory(Intent.CATEGORY_DEFAULT);
        rc.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(rc);
    }

    /**
     * Broadcasts that an error has occurred, along with the current status.
     * @param filename The filename of the playlist in the local storage, or null.
     * @param playlistId The id of the playlist, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent rc = new Intent();
        rc.setAction(BROADCAST_ERROR);
        rc.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always present; filename and playlist id are added only when known.
        rc.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            rc.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            rc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(rc);
    }
    //endregion

    //region Static helper methods

    /**
     * Returns the current value of the current playlist.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current value of the current playlist.
     * @param playlist The playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    //endregion

    //region Status methods

    /**
     * Sets the status and calls {@link #putStatus}.
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    /**
     * Puts the given status in a shared prefs with the given key.
     * @param key The key.
     * @param status The status to set.
     */
    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor =
                    prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a reader calling getStatus right after sees the
                // new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Getter method for playlist status.
     * @param context The context to get the status under.
     * @return The playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws if the stored string is not a current PlaylistStatus name.
            rc = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return rc;
    }

    /**
     * @return Whether the playlist is being expanded.
     * @param context The context to get the status under.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return Whether the playlist is being loaded or expanded.
     * @param context The context to get the status under.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expanding counts as loading here as well as saving in isSaving, since an expand may end
        // with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return Whether the playlist is being saved or expanded.
     * @param context The context to get the status under.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return Action prefix for playlist manager broadcasts and other traffic.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    //endregion
}
