/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by action
 * intents, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in private shared preferences under "STATUS", so the static helpers
 * (readStatus, isLoading and the like) can report progress to other components without a reference
 * to the service. A successful load or expansion is stored in the static currentPlaylist, which
 * later expand and save requests use as their input, so a load or setCurrentPlaylist call must
 * come first. Cancel requests are handled in onStartCommand on the main thread, setting flags that
 * the worker checks once a load or expansion returns.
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

public class Audioplayer_1591392097_cfdb1be2cb_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onDestroy; broadcastError copies
     * it into EXTRA_STATUS, so it must be set before any error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the private preferences file that holds the persisted status read by readStatus.
     */
    private static final String PREFERENCE_NAME = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392097_cfdb1be2cb.PlaylistManager";
    private static final String ACTION_PREFIX = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392097_cfdb1be2cb.PlaylistManager.";

    /**
     * Intent extra keys for both incoming requests and outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    //broadcasts actions
    protected static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    //broadcast extras
    public static final String EXTRA_STATUS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS";


    private LocalBroadcastManager localBroadcastManager;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static so it outlives each service instance; it is the input for EXPAND and SAVE and is
     * replaced after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by onStartCommand on the main thread and polled by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAgeInMillis >
     * 0. Without this extra, onHandleIntent falls back to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context,
        String playlistfile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591392097_cfdb1be2cb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistfile);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the load is cancelled or interrupted, is stale, the file is missing, or an
     * IOException occurs. In the cancelled or interrupted case, status keeps the value the caller
     * set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the time spent reading does not add to
                // the age.
                long expirationCandidate = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isInterrupted()) {
                    // a cancelled or failed read yields no playlist
                    return null;
                }
                long age = expirationCandidate - loader.timestamp;
                // Example with the one-day default: now 90,000,000 and timestamp 1,000,000 give an
                // age of 89,000,000 > 86,400,000, so the result is STALE. A negative age, meaning
                // a timestamp in the future, is also treated as stale.
                if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {

                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist po = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(po);
                return po;
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that names no enum constant
     * makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus valueToReturn = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            valueToReturn = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return valueToReturn;
    }

    public Audioplayer_1591392097_cfdb1be2cb_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1591392097_cfdb1be2cb_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    private void savePlaylist(Playlist po, String filename) {

        // A null or empty filename, or a null playlist, ends as ERROR_SAVING; broadcastError
        // leaves out a null filename.
        if (po == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // In the autosave path this moves status from EXPANDED to SAVING, which onDestroy checks
        // so it does not cancel a save that is still running.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a load, so a later cancel or destroy acts on this save
        // loader.
        loader = new Playlist.PlaylistLoader(po);
        try {
            if (loader != null) {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field first, then the persisted copy, so both hold the same value
     * afterwards.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusValue("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatusValue(String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows, and receivers calling readStatus see it.
                editor.commit();
            }
        }
    }


    /**
     * Receivers use EXTRA_STATUS to tell which stage failed; a null filename or ID is not added to
     * the intent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy here and in isSaving, so both return true during an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it must be set before onHandleIntent
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; only a load still running or pending is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the read starts, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist po = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a playlist that was returned is thrown
                    // away if a cancel arrived meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (po != null) {
                        if (po != null) {
                            Intent otherIntent = new Intent();
                            otherIntent.setAction(ACTION_PLAYLIST_LOADED);
                            otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = po;
                            otherIntent.putExtra(EXTRA_FILENAME, filename);
                            otherIntent.putExtra(EXTRA_PLAYLIST_ID, po.id);
                            localBroadcastManager.sendBroadcast(otherIntent);
                        }
                    } else {

                        Intent otherIntent = new Intent();
                        otherIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // if the loader was interrupted.
                        otherIntent.putExtra(EXTRA_STATUS, status.name());
                        otherIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(otherIntent);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                boolean autosave = false;
                if (null != playlist) {
                    String playlistIDForExpander = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Any ID missing from the intent becomes 0, which getStringArray cannot
                    // resolve, so all four resource extras are required.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist later rejects it as ERROR_SAVING.
                    if (!"".equals(filename)) {
                         autosave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // build runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Copies the current playlist's metadata, so the expanded playlist
                                // keeps it alongside the new tracks.
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;

                                // The four arrays are passed as parallel lists of file, title,
                                // description and type values.
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during build takes priority over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIDForExpander);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, which also replaces
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            //broadcast the success
                            Intent otherIntent = new Intent();
                            otherIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            otherIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(otherIntent);
                        }

                        // The save runs on the same worker thread, so status goes from EXPANDED to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (autosave) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        {
                            // Expansion produced nothing, for example because resources was null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistIDForExpander);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand and no ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                final String filenameDest = intent.getStringExtra(EXTRA_FILENAME);
                // If currentPlaylist is null, savePlaylist sets ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist, filenameDest);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //a cancel request stops any running load or expansion
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // The loader's state is set directly; the worker sees it through isCancelled once
                // load returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels a pending expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
