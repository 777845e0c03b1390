/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and may reject
 * it as stale. EXPAND rebuilds the current playlist from four string-array resources and can then
 * save it. SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a
 * field and in private shared preferences, so the static getStatus helpers can answer from any
 * context. Results go out as local broadcasts, and the loaded or expanded playlist is kept in a
 * static field that callers read with getCurrentPlaylist; a CANCEL intent is handled in
 * onStartCommand, before it is queued.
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

public class Audioplayer_1591392174_6c9a2bac4f_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.";
    private static final String STATUS = "STATUS";
    /**
     * Shared by every instance and thread and null until something sets it. broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist write it; the EXPAND and SAVE actions read it as
     * their input.
     */
    private static Playlist currentPlaylist;
    /**
     * The loader and expander are kept in fields, not locals, so onStartCommand and onDestroy on
     * the main thread can cancel work running on the worker thread; volatile makes those writes
     * visible across threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset. For the rest of this service instance, every
     * LOAD then reports CANCELLED_LOADING and EXPAND skips its work.
     */
    private volatile boolean cancelled;

    public Audioplayer_1591392174_6c9a2bac4f_PlaylistManager() {
        super("Audioplayer_1591392174_6c9a2bac4f_PlaylistManager");
    }

    /**
     * Builds a LOAD intent addressed to this service. A max age of 0 turns off the staleness check
     * in loadPlaylist, so a cached copy of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getActionPrefix()
                + "action.LOAD", null, context, Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.class);
        intent.putExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "FILENAME", str);
        intent.putExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper parent) {
        return Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getStatus(parent) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, not the instance field, so they work even when the
     * service is not running; they return whatever value was last committed, which may come from
     * an earlier run.
     */
    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getStatus(parent);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    private static String getExtraPrefix() {
        return EXTRA_PREFIX;
    }

    static boolean isSavingOrExpanding(ContextWrapper parent) {
        PlaylistStatus status = Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getStatus(parent);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or expansion still pending or running is cancelled when the service is torn down.
        // While the status is SAVING the loader is left alone, so a save that is underway is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Actions are full strings built from ACTION_PREFIX, so any sender must use the same
            // prefix for an intent to match.
            if ((Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "FILENAME");
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "MAX_AGE_MILLISECS", 86400000L);
                if (file != null && !"".equals(file)) {
                    Playlist pl = this.loadPlaylist(file, maxAgeMillisecs);
                    // Cancellation takes priority over the result. Even if loadPlaylist returned a
                    // playlist, the flag or a cancelled loader or expander turns the outcome into
                    // CANCELLED_LOADING with an error broadcast. The expander checked here may be
                    // one left over from an earlier EXPAND in this instance.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(file, null);
                    } else if (pl != null) {
                        this.broadcastLoaded(pl, file);
                    } else {
                        // A null result keeps whatever status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, or LOADING if the loader was interrupted;
                        // broadcastNotLoaded passes that status on.
                        this.broadcastNotLoaded(file);
                    }
                }
                else {
                    // A missing or empty file name ends here without touching the loader.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(file, null);
                }
            }
            else if ((Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.currentPlaylist;
                if (pl != null) {
                    String playlistID = pl.id;
                    // Each resource id defaults to 0 when its extra is missing. The ids name the
                    // string arrays whose entries become the added tracks.
                    int filesResId = intent.getIntExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
                    String file = intent.getStringExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "FILENAME");
                    // Only an empty file name disables saving. A null name still sets the flag
                    // when the extra asks for it, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(file) && intent.getBooleanExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (!this.cancelled) {
                        if (pl != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander takes the id and title here and the creator, image,
                                // info and annotation below, so the expanded playlist keeps the
                                // current playlist's metadata.
                                this.expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResID);
                                    Playlist.PlaylistExpander playlistExpander = this.expander;
                                    playlistExpander.creator = pl.creator;
                                    playlistExpander.image = pl.image;
                                    playlistExpander.info = pl.info;
                                    playlistExpander.annotation = pl.annotation;
                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, pl.id);
                    }
                    // The cancel check runs after the work. A cancel sent from onStartCommand
                    // while addTracks is running still ends as CANCELLED_EXPANDING rather than
                    // EXPANDED.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService and listeners are told about the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // broadcastExpanded replaces currentPlaylist before sending, so receivers
                        // that call getCurrentPlaylist see the expanded playlist. The save runs
                        // after the broadcast, so listeners hear about the expansion before the
                        // file is written.
                        this.broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, file);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a file name nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ((Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a null
                // or empty name ends in ERROR_SAVING.
                this.savePlaylist(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.currentPlaylist, intent.getStringExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "FILENAME"));
            }
            else if ((Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, so cancelling reaches work
            // already running on the worker thread instead of waiting behind it in the queue.
            if ((Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus getStatus(ContextWrapper parent) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = parent.getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            // A missing key gives UNKNOWN. A stored name that is not a PlaylistStatus constant
            // would make Enum.valueOf throw IllegalArgumentException.
            playlistStatus = Enum.valueOf(PlaylistStatus.class, preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads the file through a new loader kept in the field so it can be cancelled, and returns
     * null unless the data is fresh. Example: with a max age of 86400000 and a timestamp 172800000
     * ms before now, the age exceeds the limit, so the status becomes STALE. A timestamp in the
     * future gives a negative age and is also STALE. A max age of 0 accepts any age.
     */
    private Playlist loadPlaylist(String string, long maxAgeInMillisecs) {
        long millisecsSinceCached;
        long now;
        Playlist pl = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before load, so time spent loading does not count toward the
                // age.
                now = System.currentTimeMillis();
                this.loader.load(this, string);
                // A cancelled or interrupted load returns null and leaves the status at LOADING.
                if (this.loader.isCancelled() || this.loader.isInterrupted()) {
                    return pl;
                }
                millisecsSinceCached = now - this.loader.timestamp;
                if (maxAgeInMillisecs > 0L && (millisecsSinceCached < 0L || millisecsSinceCached > maxAgeInMillisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return pl;
                }
                pl = this.loader.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Writes pl through a loader that wraps it. That loader replaces the field, and because the
     * status is SAVING, onDestroy leaves it running.
     */
    private void savePlaylist(Playlist pl, String string) {
        try {
            if (pl == null || string == null || "".equals(string)) {
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(string, null);
                return;
            }
            // SAVING is set again here because the EXPAND path arrives with status EXPANDED.
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(pl);
            if (this.loader != null) {
                this.loader.save(this, string);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(string);
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(string, null);
        }
    }

    /**
     * The field and the preferences are updated together. The field feeds the STATUS extra in
     * broadcasts and the check in onDestroy; the preferences feed the static getStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.saveStatus(STATUS, playlistStatus);
    }

    private void saveStatus(String string, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = this.getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392174_6c9a2bac4f.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(string, playlistStatus.name());
                // commit blocks until the value is written, so a getStatus call made right
                // afterwards sees it; this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sets currentPlaylist before sending, so receivers can read it with getCurrentPlaylist. A
     * null playlist sends nothing and leaves currentPlaylist unchanged.
     */
    private void broadcastLoaded(Playlist pl, String string) {
        if (pl != null) {
            Intent intent = new Intent();
            intent.setAction(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            // Every category on an intent must appear in a receiver's IntentFilter, so receivers
            // must list the DEFAULT category.
            intent.addCategory("android.intent.category.DEFAULT");
            Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.currentPlaylist = pl;
            intent.putExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "FILENAME", string);
            intent.putExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "PLAYLIST_ID", pl.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String string) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // The STATUS extra tells receivers why nothing was loaded.
        intent.putExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "STATUS", this.status.name());
        intent.putExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "FILENAME", string);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String string) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "FILENAME", string);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist pl) {
        if (pl != null) {
            Intent intent = new Intent();
            intent.setAction(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.currentPlaylist = pl;
            intent.putExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "PLAYLIST_ID", pl.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A null file name or playlist id is left out of the intent, so receivers can tell which one
     * applies; the STATUS extra names the failure.
     */
    private void broadcastError(String string, String string2) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "STATUS", this.status.name());
        if (string != null) {
            intent.putExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "FILENAME", string);
        }
        if (string2 != null) {
            intent.putExtra(Audioplayer_1591392174_6c9a2bac4f_PlaylistManager.getExtraPrefix() + "PLAYLIST_ID", string2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
