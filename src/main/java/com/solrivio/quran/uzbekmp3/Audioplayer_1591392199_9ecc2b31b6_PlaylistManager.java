/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts carrying the filename, the
 * playlist id or a status name. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can poll it through readStatus and the is...
 * helpers without binding to the service. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later EXPAND and SAVE intents read, so an EXPAND needs an earlier
 * successful LOAD or a setCurrentPlaylist call. CANCEL is handled on the main thread in
 * onStartCommand by flagging the running loader or expander.
 */
package com.solrivio.quran.uzbekmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass which manages playlists.  This service handles playlist operations
 * which can potentially block, and reports the results via broadcasted Intents.
 *
 */
public class Audioplayer_1591392199_9ecc2b31b6_PlaylistManager extends IntentService {

    /**
     * Default maximum age of a saved playlist, used only when a LOAD intent has no max-age extra;
     * createLoadIntent always supplies 0, which turns the age check off.
     */
    static final long MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Every action and broadcast name below is built on this prefix, and the preferences file name
     * is the same string without its trailing dot.
     */
    static final String ACTION_PREFIX = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392199_9ecc2b31b6.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Outcome broadcasts, sent through LocalBroadcastManager so only receivers registered in this
     * process get them.
     */
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys shared by incoming request intents and outgoing broadcasts; PARAM_STATUS carries
     * a PlaylistStatus name.
     */
    static final String PARAM_FILENAME = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME";
    static final String PARAM_PLAYLIST_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID";
    static final String PARAM_MAX_AGE_MILLISECS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PARAM_FILES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID";
    static final String PARAM_TITLES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID";
    static final String PARAM_SAVE_AFTER_EXPANDING = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String PARAM_STATUS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS";
    static final String PARAM_DESCRIPTIONS_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PARAM_TRACK_TYPES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Shared by every instance of the service and by callers of the static accessors; replaced
     * after a successful LOAD or EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * The regex strips one trailing dot from the prefix; readStatus and putStatus both depend on
     * this same file name.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = ACTION_PREFIX.replaceAll("\\.$", "");
    private static final String STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * putStatus mirrors each value to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Set by onStartCommand on the main thread and never cleared, so once a CANCEL arrives every
     * later intent handled by this instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * The loader or expander of the current or most recent intent, kept so onStartCommand and
     * onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;


    public Audioplayer_1591392199_9ecc2b31b6_PlaylistManager() {
        super("Audioplayer_1591392199_9ecc2b31b6_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting a saved
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent localIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.class);
        localIntent.putExtra(PARAM_FILENAME, filename);
        localIntent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return localIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // N.B. this does not update status, it only confirms or disconfirms what current status is.
    // It is the caller's responsibility to act appropriately.

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Any stored status other than these two, including UNKNOWN when nothing is stored yet,
        // gives false.
        PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case LOADING:
            case EXPANDING:
                return true;
        }

        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case SAVING:
            case EXPANDING:
                return true;
        }

        return false;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case EXPANDING:
                return true;
        }

        return false;
    }

    /**
     * Reads the value written by putStatus, falling back to UNKNOWN when the preferences or the
     * key are absent; the stored string goes through valueOf, so it has to be a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Loads the playlist from the given file; returns null if it is stale, missing,
    // cancelled or could not be read.

    private Playlist loadPlaylist(String filename, long userMaxAge) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Sampled before reading so the age compares the loader's timestamp with the
                // moment this load began.
                long timeAtStart = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled or interrupted load returns null and leaves status at LOADING;
                // onHandleIntent then chooses between a cancellation error and a not-loaded
                // broadcast.
                if (!this.loader.isCancelled() && !this.loader.isInterrupted()) {
                    // With a limit of one day (86,400,000 ms), a timestamp two hours old gives
                    // 7,200,000 and counts as FRESH; a timestamp later than timeAtStart gives a
                    // negative age and counts as STALE unless the check is off.
                    long loadTime = timeAtStart - this.loader.timestamp;
                    if (userMaxAge <= 0 || (loadTime >= 0 && loadTime <= userMaxAge)) {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it receives the playlist even if the LOAD later ends as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch(FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it; a null playlist, a null or empty
     * filename, or an IOException all end as ERROR_SAVING with an error broadcast, and only
     * success broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Storing it in this.loader lets onStartCommand flag it; onDestroy leaves it alone
            // while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch(IOException exception) {
                    exception.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,  null);
        }
    }

    /**
     * Every status change goes through here so the field and the persisted copy stay in step;
     * commit writes synchronously, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * The status sent is whatever setStatus last recorded, so each caller sets the failing status
     * before broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the enum name, which readStatus parses back with valueOf.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels work still running when the service is torn down, but leaves the loader alone while
     * status is SAVING so an ongoing write is not marked cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null &&
                (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so LOAD, EXPAND and SAVE requests are processed in arrival
     * order and never overlap one another.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before the filename is checked so pollers see LOADING as soon as the
                // request starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // A missing extra falls back to one day.
                long userMaxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,  null);
                    return;
                }
                Playlist currentPlaylist = loadPlaylist(filename, userMaxAge);

                // The load counts as cancelled if the CANCEL flag is set or if the loader or an
                // expander from an earlier EXPAND reports cancellation; then the result is
                // discarded as CANCELLED_LOADING even when a playlist was read.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                        (this.expander == null || !this.expander.isCancelled())) {
                    if (currentPlaylist != null) {
                        if (currentPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published only after the cancellation check, so a cancelled load
                            // does not replace the shared playlist.
                            Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.currentPlaylist = currentPlaylist;
                            broadcastIntent.putExtra(PARAM_FILENAME, filename);
                            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, currentPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and an interrupted load still at
                        // LOADING; the status name tells receivers which.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PARAM_STATUS, this.status.name());
                        broadcastIntent.putExtra(PARAM_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,  null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the shared playlist; without one it fails at once.
                Playlist basePlaylist = Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,  null);
                    return;
                }
                String playlistId = basePlaylist.id;
                Playlist expandedPlaylist = null;
                // Each resource id defaults to 0 when absent, and all four are read as string
                // arrays below, so a request has to supply every one of them.
                int resId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // A null filename passes the empty-string test, so with the flag set savePlaylist
                // is still called and reports ERROR_SAVING; an empty filename skips saving.
                boolean writeFile =
                        !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,  basePlaylist.id);
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander =
                                new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(resId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The result keeps the base playlist's id, info, type and shuffle
                            // mode, so receivers of PLAYLIST_EXPANDED see the same id as before.
                            this.expander.id = basePlaylist.id;
                            this.expander.info = basePlaylist.info;
                            this.expander.type = basePlaylist.type;
                            this.expander.shuffleMode = basePlaylist.shuffleMode;
                            expandedPlaylist =
                                    this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after building because onStartCommand can cancel the expander while
                // addTracks runs.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,  playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is passed the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers calling getCurrentPlaylist
                        // get the expanded playlist.
                        Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the EXPANDED broadcast and moves status on to SAVING, then SAVED
                    // or ERROR_SAVING.
                    if (writeFile) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,  playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // Saves whatever the shared playlist is when this intent is handled; a null
                // playlist ends as ERROR_SAVING.
                Playlist currentPlaylist = Audioplayer_1591392199_9ecc2b31b6_PlaylistManager.currentPlaylist;
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    // Handles cancel requests right away, before they reach the intent queue.

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, while onHandleIntent may still be busy
        // on the worker thread, so work in progress can be flagged here.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never cleared on this instance, so intents still queued behind the CANCEL see it
                // too.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Requests that the service stop; the intent still goes to super below, and
                // onHandleIntent does nothing for CANCEL if it gets there.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
