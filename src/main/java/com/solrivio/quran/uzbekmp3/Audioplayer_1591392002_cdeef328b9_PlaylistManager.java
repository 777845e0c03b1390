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
 * This service handles all playlist-related file I/O asynchronously. See
 * {@link Playlist}, {@link Playlist.PlaylistLoader} and
 * {@link Playlist.PlaylistExpander} for more details.
 */
public class Audioplayer_1591392002_cdeef328b9_PlaylistManager extends IntentService {

    // Instructs this service to load a playlist from a file.
    private static final String ACTION_LOAD = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.action.LOAD";

    // Instructs this service to expand the current playlist by adding songs and
    // other stream items.
    private static final String ACTION_EXPAND = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.action.EXPAND";

    // Instructs this service to save the current playlist to a file.
    private static final String ACTION_SAVE = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.action.SAVE";

    // Instructs this service to cancel the current task and exit.
    private static final String ACTION_CANCEL = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.action.CANCEL";

    // Sent when this service has successfully loaded the playlist.
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Sent when this service could not load the playlist.
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Sent when this service has successfully saved the playlist.
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extra for this IntentService: The filename of the playlist file.
    // (String)
    private static final String EXTRA_FILENAME = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME";

    // Extra for this IntentService: If a playlist is older than the
    // maximum age, it will not be loaded. (long)
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra for this IntentService: The resource id for an array of files to
    // expand this playlist with.
    // (Integer)
    private static final String EXTRA_FILES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID";

    // Extra for this IntentService: The resource id for an array of titles
    // that may be used with the available files when expanding the playlist.
    // (Integer)
    private static final String EXTRA_TITLES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID";

    // Extra for this IntentService: The resource id for an array of
    // descriptions that may be used with the available files when expanding the
    // playlist. (Integer)
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Extra for this IntentService: The resource id for an array of track
    // types that correspond
    // to each of the files in the FILES_RES_ID array. (Integer)
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Extra for this IntentService: After a playlist is expanded,
    // the playlist will be written to FILENAME. Use this extra ONLY when
    // expanding a playlist.
    // (boolean)
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra for broadcasts: The name of the current status. (String)
    private static final String EXTRA_STATUS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS";

    // Extra for broadcasts: The ID of the playlist. (String)
    private static final String EXTRA_PLAYLIST_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID";

    // Name of the preferences file that holds the status.
    private static final String PREFERENCES_NAME = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager";

    // The one static reference to the current playlist.
    private static Playlist currentPlaylist;

    /**
     * Broadcast manager used to inform other parts of the app when playlists
     * have been loaded, expanded or saved, or when something went wrong.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The most recent playlist status.
     */
    private volatile PlaylistStatus status;

    /**
     * The current PlaylistLoader. Used if the service is cancelled or
     * destroyed while loading or saving a playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The PlaylistExpander used by this service.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Flag indicating whether a cancel request has been received. Should
     * finish any work immediately.
     */
    private volatile boolean cancelled;

    /**
     * Constructor of PlaylistManager. Sets the name of the service.
     */
    public Audioplayer_1591392002_cdeef328b9_PlaylistManager() {
        // IntentService runs every queued intent one at a time on a single worker thread named
        // here, so only one load, expand or save runs at once.
        super("Audioplayer_1591392002_cdeef328b9_PlaylistManager");

        // Only the in-memory copy starts as UNKNOWN; the stored preference keeps whatever the last
        // instance wrote until setStatus runs again.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an Intent to load a playlist from the specified filename.
     *
     * @param context
     *            The context.
     * @param filename
     *            The filename to load the playlist from.
     * @return The load intent.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Create new intent for loading a playlist
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591392002_cdeef328b9_PlaylistManager.class);

        // Add extras.
        intent.putExtra(EXTRA_FILENAME, filename);
        // Default is to always load the playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // A max age of 0 turns off the age check in loadPlaylist, so this intent loads the file
        // however old it is.
        return intent;
    }

    /**
     * Loads a playlist from a file. Don't call this from the UI thread.
     *
     * @param loadOnlyIfOlderThan
     *            Maximum age of the playlist in milliseconds; 0 or less
     *            disables the age check.
     * @return The loaded playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long loadOnlyIfOlderThan) {
        Playlist playlist = null;
        // The loader is kept in a field rather than a local so that onStartCommand and onDestroy,
        // which run on the main thread, can mark it cancelled.
        loader = new Playlist.PlaylistLoader();

        // Couldn't create the loader.
        if (loader == null) {
            return playlist;
        }

        // Load the playlist from the file.
        try {
            // The current time is read before the load, so the time spent reading the file does
            // not count toward the playlist's age.
            long t1 = System.currentTimeMillis();
            // This may throw an IO exception. Catch it.
            loader.load(this, filename);

            // Stop if the loader was cancelled or failed.
            if (loader.isCancelled() || loader.isInterrupted()) {
                // A cancelled or failed load returns null without setting a status, so the status
                // stays LOADING; onHandleIntent then reports either the cancel or a not-loaded
                // broadcast.
                return playlist;
            }

            // Get the age of the playlist.
            long playlistAge = t1 - loader.timestamp;
            // A negative age means the stored timestamp is in the future, and such a file is
            // treated as stale too. For example, with a limit of 86400000 (24 hours) and an age of
            // 90000000, the file is not loaded.
            if ((loadOnlyIfOlderThan > 0)
                    && ((playlistAge < 0) || (playlistAge > loadOnlyIfOlderThan))) {
                // Playlist is expired; don't load it.
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Turn this loader into a playlist.
            playlist = loader.createPlaylist(this);

            // FRESH is written before the audio service is told about the playlist, so anything
            // that reads the status from that call already sees a completed load.
            setStatus(PlaylistStatus.FRESH);

            // Hand the loaded playlist to the audio service.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than as a load error, so callers can
            // tell "no saved playlist yet" apart from a file that could not be read.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Gets the status of this service.
     */
    static PlaylistStatus getStatus(ContextWrapper props) {
        // The status is read back from preferences rather than from the field, so callers outside
        // this service instance, and callers after a restart, see the last value stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the string value of the status.
        SharedPreferences settings = props.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        // If no shared preferences, then... no status?
        if (settings != null) {
            String statusName = PlaylistStatus.UNKNOWN.name();

            // Without this check a missing key would give UNKNOWN anyway. A stored name that
            // matches no enum constant makes valueOf throw IllegalArgumentException.
            if (settings.contains("STATUS")) {
                statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Returns the prefix shared by the actions and broadcasts of this
     * service.
     */
    public static String getActionPrefix() {
        // This string must match the package and class part of the ACTION_ and broadcast
        // constants, because the ERROR and PLAYLIST_EXPANDED broadcasts are built from it.
        return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392002_cdeef328b9.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist
     *            The playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This is a static field with no locking; it is written from the worker thread and may be
        // read from any thread.
        currentPlaylist = playlist;
    }

    /**
     * This method will start a playlist save or post a notification that
     * something went wrong.
     *
     * @param playlist
     *            The playlist to save.
     * @param filename
     *            The filename where the playlist will be saved. (Cannot be
     *            null).
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Make sure the target playlist is still valid.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            // An empty filename is refused here just like null, because it cannot name a target
            // file.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Update both member variable and preferences status.
        setStatus(PlaylistStatus.SAVING);

        // Save it to the file.
        loader = new Playlist.PlaylistLoader(playlist);

        // This check never succeeds, since a constructor does not return null.
        if (loader == null) {
            return;
        }

        try {
            // Storing the loader in the field lets onDestroy see a save in progress; onDestroy
            // skips cancelling it while the status is SAVING.
            loader.save(this, filename);

            // Saved playlist successfully!
            setStatus(PlaylistStatus.SAVED);

            // Send a broadcast message that the playlist has been saved.
            broadcastSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            // Post notifications that it could not be saved.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the playlist through both the member variable and the
     * preferences access.
     *
     * @param status
     *            The new status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so broadcastError, which reads the field, reports this status
        // even if writing the preference fails.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Convenience method for sending a "playlist saved!" message.
     *
     * @param filename
     */
    private void broadcastSaved(String filename) {
        // Send a broadcast message that the playlist has been saved.
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * Saves the provided status to preferences.
     */
    private void saveStatus(String statusName, PlaylistStatus status) {
        // Save the string value of the status.
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(statusName, status.name());
                // commit() writes synchronously, so a caller on another thread that calls
                // getStatus right after this sees the new value; apply() would not ensure that.
                editor.commit();
            }
        }
    }

    /**
     * Convenience method for sending an "error" message.
     *
     * @param filename
     *            Optional filename of the file.
     * @param playlistId
     *            Optional playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        // Send a broadcast message that something went wrong.
        Intent broadcastMessage = new Intent();
        // The error broadcast has no constant of its own; receivers must match this prefix +
        // "broadcast.ERROR".
        broadcastMessage.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so setStatus must be called before this to report the
        // right cause.
        broadcastMessage.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastMessage.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastMessage);
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns TRUE if this service is currently expanding the playlist.
     *
     * @param props
     *            The context used to read the status.
     * @return True if this app is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper props) {
        boolean isExpanding = false;
        // This relies on the stored status, which only changes when setStatus runs; if the process
        // dies partway, it can keep reporting EXPANDING.
        isExpanding = (getStatus(props) == PlaylistStatus.EXPANDING);
        return isExpanding;
    }

    /**
     * Returns TRUE if the playlist manager is either loading or expanding the
     * playlist.
     *
     * @param props
     * @return True if the playlist manager is either loading or expanding the
     *         playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper props) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(props);
        isLoadingOrExpanding = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

        return isLoadingOrExpanding;
    }

    /**
     * Returns TRUE if the playlist manager is either saving or expanding the
     * playlist.
     *
     * @param props
     * @return True if the playlist manager is either saving or expanding the
     *         playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper props) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(props);
        isSavingOrExpanding = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create the broadcast manager to tell other objects about playlist
        // changes.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel a save operation.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            // The state is set directly instead of through a cancel method; the load loop is
            // expected to check isCancelled between steps.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel expanding a playlist.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // Do the rest.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Nothing to do? Do nothing.
        if (intent == null)
            return;

        // Get the intent's action.
        String action = intent.getAction();

        // Load a playlist from a file.
        if (ACTION_LOAD.equals(action)) {
            // Tell others that we're loading the playlist.
            setStatus(PlaylistStatus.LOADING);

            // Get the local filename.
            String filename = intent
                    .getStringExtra(EXTRA_FILENAME);

            // Accept an optional maximum age. (default = 24 hours)
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            // The file has to be non-null to load, of course.
            if ((filename == null) || ("".equals(filename))) {
                // The LOADING status was already stored, so it is replaced here to avoid leaving a
                // load that looks as if it is still running.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load a copy of the playlist.
            Playlist playlist = loadPlaylist(filename, maxAge);

            // If this request has been cancelled, then don't use anything.
            if (cancelled || (loader != null)
                    && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
                // Cancellation is checked before looking at the result, so a playlist loaded just
                // as a cancel arrives is thrown away and not published.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Couldn't load...
            if (playlist == null) {
                // Stale, missing and failed files all end here; EXTRA_STATUS carries which one it
                // was.
                Intent broadcastMessage = new Intent();
                broadcastMessage
                        .setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastMessage.putExtra(EXTRA_STATUS, status.name());
                broadcastMessage.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastMessage);

                // We're done!
                return;
            }

            // If the playlist was loaded, notify the rest of the app.
            if (playlist != null) {
                Intent broadcastMessage = new Intent();
                broadcastMessage
                        .setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);

                // Set the static variable in this class.
                this.setCurrentPlaylist(playlist);
                // The current playlist is set before the broadcast is sent, so receivers that call
                // getCurrentPlaylist get the new one.
                broadcastMessage.putExtra(EXTRA_FILENAME, filename);
                broadcastMessage.putExtra(EXTRA_PLAYLIST_ID,
                        playlist.id);

                // Broadcast to other parts of the program that the playlist
                // has been loaded.
                broadcastManager.sendBroadcast(broadcastMessage);
            }

        }
        // Expand the current playlist.
        else if (ACTION_EXPAND.equals(action)) {
            // Tell others that we're expanding the playlist.
            setStatus(PlaylistStatus.EXPANDING);

            boolean saveAfter = false;

            // Use the current playlist as the template for expansion...
            Playlist templatePlaylist = getCurrentPlaylist();
            Playlist newPlaylist = null;

            // Nothing to expand.
            if (templatePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // templatePlaylist cannot be null here because of the return above, so the id is
            // always set.
            String playlistId = ((templatePlaylist != null) ? templatePlaylist.id
                    : null);

            // Get the actual intent extras for the expander.
            int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
            // A null filename is not caught by this check, so saveAfter can be true with a null
            // name; savePlaylist then reports ERROR_SAVING.
            saveAfter = (("".equals(filename)) ? false : intent
                    .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // Cancelled? Do nothing...
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, templatePlaylist.id);
            } else {
                Resources resources = getResources();

                if (resources != null) {
                    // Create the new PlaylistExpander.
                    expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);

                    // Expand the playlist.
                    if (expander != null) {
                        // A resource id left at its default of 0 makes getStringArray throw
                        // Resources.NotFoundException.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Set template fields
                        expander.title = templatePlaylist.title;
                        expander.creator = templatePlaylist.creator;
                        expander.info = templatePlaylist.info;
                        expander.annotation = templatePlaylist.annotation;

                        // Create the expanded playlist.
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // The expansion was cancelled.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Expected work completed!
            if (newPlaylist != null) {
                // The audio service is given the new list, which also becomes current below.
                setStatus(PlaylistStatus.EXPANDED);

                // Tell the audio service about the expanded playlist.
                AudioService.onPlaylistExpanded(newPlaylist);

                // Send a broadcast message that the new playlist has been
                // established.
                if (newPlaylist != null) {
                    Intent broadcastMessage = new Intent();
                    broadcastMessage.setAction(getActionPrefix()
                            + "broadcast.PLAYLIST_EXPANDED");
                    broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set the current playlist to the expanded playlist.
                    this.setCurrentPlaylist(newPlaylist);
                    broadcastMessage.putExtra(EXTRA_PLAYLIST_ID,
                            newPlaylist.id);

                    // Broadcast to other parts of the program that the playlist
                    // has been expanded.
                    broadcastManager.sendBroadcast(broadcastMessage);
                }

                // Saving happens on this worker thread after the expanded broadcast, so a
                // PLAYLIST_SAVED broadcast or an error broadcast follows later.
                if (saveAfter) {
                    savePlaylist(newPlaylist, filename);
                }
            }
            // Failure.
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        // The current playlist will be saved.
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again when its checks pass; setting it here as well marks
            // the request as in progress before those checks run.
            setStatus(PlaylistStatus.SAVING);

            // Get the template playlist and filename.
            Playlist templatePlaylist = getCurrentPlaylist();
            // Get the local filename.
            String filename = intent
                    .getStringExtra(EXTRA_FILENAME);

            savePlaylist(templatePlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops any current work right away.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset and lives as long as the service instance, so intents still
            // queued in this instance see it and stop early.
            cancelled = true;

            // Cancel any current PlaylistLoader.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel any current PlaylistExpander.
            if (expander != null) {
                expander.cancel();
            }

            // Stops self immediately. Does not queue.
            stopSelf();
        }

        // This has to run even for cancel intents, because IntentService queues work and tracks
        // start ids here.
        return super.onStartCommand(intent, flags, startId);
    }
}
