/*
 * Runs playlist work on IntentService's worker thread: load intents read a stored playlist file,
 * expand intents rebuild the current playlist with tracks taken from string-array resources, and
 * save intents write the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through
 * getStatus and the isLoading, isSaving and isExpanding helpers. Results go out as local
 * broadcasts carrying filename, playlist id or status extras, and successful loads and expansions
 * are also passed to AudioService. The playlist in use lives in a static field shared by every
 * instance, so an expand or save only works after a load or setCurrentPlaylist has filled it.
 * Cancel intents are caught in onStartCommand on the main thread and flag the running loader or
 * expander.
 */
package com.solrivio.quran.uzbekmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time in arrival order, so a save or expand queued behind a load
 * sees the playlist that load stored.
 */
public class Audioplayer_1591392134_225546bcf8_PlaylistManager extends IntentService {
    /**
     * Broadcast and action names are built from getPrefix so they share one namespace; every
     * broadcast sent here also carries the DEFAULT category.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = Audioplayer_1591392134_225546bcf8_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = Audioplayer_1591392134_225546bcf8_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = Audioplayer_1591392134_225546bcf8_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = Audioplayer_1591392134_225546bcf8_PlaylistManager.getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audioplayer_1591392134_225546bcf8_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Shared by all instances and kept while the process lives, across service runs; written by
     * successful loads and expansions and by setCurrentPlaylist, read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Preference key for the persisted status; getStatus reads the same key through the literal
     * "STATUS".
     */
    public static final String PREFERENCE_STATUS = "STATUS";

    public static final String ACTION_LOADPLAYLIST = Audioplayer_1591392134_225546bcf8_PlaylistManager.getPrefix() + "action.LOAD";
    public static final String ACTION_CANCELPLAYLIST = Audioplayer_1591392134_225546bcf8_PlaylistManager.getPrefix() + "action.CANCEL";
    public static final String ACTION_EXPANDPLAYLIST = Audioplayer_1591392134_225546bcf8_PlaylistManager.getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVEPLAYLIST = Audioplayer_1591392134_225546bcf8_PlaylistManager.getPrefix() + "action.SAVE";
    /**
     * Extra keys are fixed literals and are not built from getPrefix.
     */
    public static final String EXTRA_FILENAME = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age in milliseconds; zero or less turns the age check off, and a load
     * intent without this extra gets 86,400,000 ms (24 hours).
     */
    public static final String EXTRA_MAX_AGE = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS";
    /**
     * These four resource-id extras name the string arrays that expand passes to addTracks in this
     * order; a missing one reads as 0.
     */
    public static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_PLAYLIST_SAVE_AFTERWARDS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Set in onCreate, so every broadcast helper relies on onCreate having run; these broadcasts
     * stay inside the app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays set for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The current expander and loader are kept in fields so onStartCommand and onDestroy can
     * cancel whatever the worker thread is running.
     */
    private volatile Playlist.PlaylistExpander builder;
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Last status given to setStatus; the error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1591392134_225546bcf8_PlaylistManager() {
        super("Audioplayer_1591392134_225546bcf8_PlaylistManager");
    }

    /**
     * Max age 0 disables the age check, so a playlist loaded from this intent is accepted however
     * old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String playlistToLoad) {
        final Intent intent = new Intent(Audioplayer_1591392134_225546bcf8_PlaylistManager.ACTION_LOADPLAYLIST, null, context, Audioplayer_1591392134_225546bcf8_PlaylistManager.class);
        intent.putExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_FILENAME, playlistToLoad);
        intent.putExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled or interrupted, too old
     * (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING); a cancelled or interrupted load
     * sets no status here and leaves LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading so a cancel arriving mid-load can mark this loader
        // CANCELLED.
        this.fileStore = new Playlist.PlaylistLoader();
        if (this.fileStore != null) {
            try {
                // Sampled before the load, so age is measured from when loading began.
                final long currentTimeMillis = System.currentTimeMillis();
                this.fileStore.load(this, filename);
                if (this.fileStore.isCancelled() || this.fileStore.isInterrupted()) {
                    return playlist;
                }
                // A positive maximum age rejects playlists that are too old or dated in the future
                final long age = currentTimeMillis - this.fileStore.timestamp;
                // Example: now 10,000, timestamp 4,000, max 5,000 gives age 6,000 and STALE; a
                // timestamp of 12,000 gives age -2,000 and STALE as well; max 0 skips both tests.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                final Playlist loaded = this.fileStore.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent stores it in the
                // shared field and broadcasts it.
                AudioService.onPlaylistLoaded(loaded);
                return loaded;
            } catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Reads what saveStatus wrote to the same preferences file, so it works from any context
     * without a running service; UNKNOWN when nothing is stored, and valueOf throws
     * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getPrefix() {
        return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager.";
    }

    /**
     * Installs a playlist for later expand or save intents without loading one.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1591392134_225546bcf8_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise status goes SAVING, then either SAVED with a saved broadcast or
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist for writing and is kept in fileStore; while status is
        // SAVING, onDestroy leaves it running.
        this.fileStore = new Playlist.PlaylistLoader(playlist);
        if (this.fileStore != null) {
            try {
                this.fileStore.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // Updates the field and the persisted value together, so getStatus readers see the same
        // status as this instance.
        this.saveStatus(PREFERENCE_STATUS, this.status = status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1591392134_225546bcf8_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392134_225546bcf8.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                edit.commit();
            }
        }
    }

    /**
     * The status name tells receivers why the step failed; filename and playlist id are added only
     * when known, so receivers must allow either to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1591392134_225546bcf8_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1591392134_225546bcf8_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        // Counts EXPANDING as loading too.
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        // Counts EXPANDING as saving too, whether or not that expand will save afterwards.
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is cancelled, a running save is left to finish
        if (this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isPending() || this.fileStore.isRunning())) {
            this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent extras) {
        Label_0535:
        {
            if (extras == null) {
                break Label_0535;
            }
            final String action = extras.getAction();
            if (Audioplayer_1591392134_225546bcf8_PlaylistManager.ACTION_LOADPLAYLIST.equals(action)) {
                // Persisted first so pollers see LOADING even when the filename check below fails.
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = extras.getStringExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_FILENAME);
                final long longExtra = extras.getLongExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_MAX_AGE, 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
                // Any of three cancel signals (the service flag, a cancelled loader, a cancelled
                // expander) turns the outcome into CANCELLED_LOADING with an error broadcast, even
                // when a playlist was loaded.
                if (!this.cancelled && (this.fileStore == null || !this.fileStore.isCancelled()) && (this.builder == null || !this.builder.isCancelled())) {
                    if (loadPlaylist == null) {
                        // A null result is broadcast with the status loadPlaylist left, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the cases
                        // apart.
                        final Intent intent = new Intent();
                        intent.setAction(Audioplayer_1591392134_225546bcf8_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_STATUS, this.status.name());
                        intent.putExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_FILENAME, stringExtra);
                        this.broadcastManager.sendBroadcast(intent);
                        return;
                    }
                    if (loadPlaylist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(Audioplayer_1591392134_225546bcf8_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Stored before sending so a receiver calling getCurrentPlaylist finds the
                        // new playlist.
                        Audioplayer_1591392134_225546bcf8_PlaylistManager.currentPlaylist = loadPlaylist;
                        intent2.putExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_FILENAME, stringExtra);
                        intent2.putExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_PLAYLIST_ID, loadPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                        return;
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                }
            }
            else {
                if (Audioplayer_1591392134_225546bcf8_PlaylistManager.ACTION_EXPANDPLAYLIST.equals(action)) {
                    // Expanding needs a playlist already loaded or installed; without one the
                    // result is ERROR_EXPANDING with neither filename nor id.
                    this.setStatus(PlaylistStatus.EXPANDING);
                    final Playlist currentPlaylist = Audioplayer_1591392134_225546bcf8_PlaylistManager.currentPlaylist;
                    if (currentPlaylist != null) {
                        final String playlistId = currentPlaylist.id;
                        // Each id must name a string array; getStringArray throws
                        // Resources.NotFoundException for an id it cannot resolve, such as the
                        // default 0.
                        final int intExtra = extras.getIntExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_PLAYLIST_FILES_RES_ID, 0);
                        final int intExtra2 = extras.getIntExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                        final int intExtra3 = extras.getIntExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                        final int intExtra4 = extras.getIntExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                        final String stringExtra2 = extras.getStringExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_FILENAME);
                        // Example: filename "" turns the save off even with the flag set, while a
                        // missing filename (null) passes this test and later ends in ERROR_SAVING
                        // inside savePlaylist.
                        final boolean saveAfterwards = !"".equals(stringExtra2) && extras.getBooleanExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_PLAYLIST_SAVE_AFTERWARDS, false);
                        Playlist expanded;
                        // A cancel that arrived before this point skips building entirely.
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, currentPlaylist.id);
                            expanded = null;
                        }
                        else if (currentPlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // Tracks are built from the string arrays named by the resource ids in the intent
                                this.builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (this.builder != null) {
                                    final String[] stringArray = resources.getStringArray(intExtra);
                                    final String[] stringArray2 = resources.getStringArray(intExtra2);
                                    final String[] stringArray3 = resources.getStringArray(intExtra3);
                                    final String[] stringArray4 = resources.getStringArray(intExtra4);
                                    // Playlist-level metadata is copied from the current playlist;
                                    // only the tracks come from the resources.
                                    this.builder.info = currentPlaylist.info;
                                    this.builder.annotation = currentPlaylist.annotation;
                                    this.builder.creator = currentPlaylist.creator;
                                    this.builder.image = currentPlaylist.image;
                                    expanded = this.builder.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                                }
                                else {
                                    expanded = null;
                                }
                            }
                            else {
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                        // A cancel during the build overrides any result and reports
                        // CANCELLED_EXPANDING with the id of the playlist being expanded.
                        if (this.builder != null && this.builder.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, playlistId);
                            return;
                        }
                        if (expanded != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService, the broadcast and the shared field all get the
                            // expanded playlist.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                final Intent intent3 = new Intent();
                                intent3.setAction(Audioplayer_1591392134_225546bcf8_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                intent3.addCategory("android.intent.category.DEFAULT");
                                Audioplayer_1591392134_225546bcf8_PlaylistManager.currentPlaylist = expanded;
                                intent3.putExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                                this.broadcastManager.sendBroadcast(intent3);
                            }
                            // Saving starts after the expanded broadcast is sent, so receivers get
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error, and the
                            // persisted status moves on from EXPANDED to SAVING.
                            if (saveAfterwards) {
                                this.savePlaylist(expanded, stringExtra2);
                                return;
                            }
                        }
                        else {
                            // Reports ERROR_EXPANDING with the id of the playlist that was to be
                            // expanded.
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                else if (Audioplayer_1591392134_225546bcf8_PlaylistManager.ACTION_SAVEPLAYLIST.equals(action)) {
                    // Saves whatever the shared field holds; if that is null, savePlaylist ends in
                    // ERROR_SAVING.
                    this.setStatus(PlaylistStatus.SAVING);
                    this.savePlaylist(Audioplayer_1591392134_225546bcf8_PlaylistManager.currentPlaylist, extras.getStringExtra(Audioplayer_1591392134_225546bcf8_PlaylistManager.EXTRA_FILENAME));
                }
                else if (Audioplayer_1591392134_225546bcf8_PlaylistManager.ACTION_CANCELPLAYLIST.equals(action)) {
                    return;
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // Cancellation is handled here so it takes effect while another intent is being processed
        if (intent != null && Audioplayer_1591392134_225546bcf8_PlaylistManager.ACTION_CANCELPLAYLIST.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileStore != null) {
                this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            // stopSelf asks the service to stop; the cancel intent is still passed to super, which
            // queues it for onHandleIntent, where it is ignored.
            this.stopSelf();
        }
        return super.onStartCommand(intent, n, n2);
    }
}
