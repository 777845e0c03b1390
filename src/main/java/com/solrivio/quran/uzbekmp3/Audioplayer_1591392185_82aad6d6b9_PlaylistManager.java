/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with getActionPrefix(). A
 * load reads a playlist file through Playlist.PlaylistLoader and rejects copies that are too old.
 * An expand builds a new playlist from string-array resources with Playlist.PlaylistExpander, and
 * a save writes the current playlist back through a loader. Playlists that are produced are handed
 * to AudioService and, once broadcast, kept in the static loadedPlaylist, which later expand and
 * save requests read. Progress is recorded as a PlaylistStatus in shared preferences so the static
 * helpers can report it, and cancel requests bypass the queue in onStartCommand.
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

public class Audioplayer_1591392185_82aad6d6b9_PlaylistManager extends IntentService {

    /**
     * Action strings are built from this prefix, but the extra keys used below are separate
     * literal strings, so senders must use those exact keys.
     */
    private static final String PACKAGE_NAME = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392185_82aad6d6b9";
    private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";         	    // Intent for loading a playlist.
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";     	    // Intent for expanding a playlist.
    private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";				    // Intent for saving a playlist to a file.
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";         	// Cancel a playlist load or expand operation.
    /**
     * This preferences file holds only the last PlaylistStatus name under PREF_STATUS; because
     * getStatus reads it from any context, the status outlives this service instance.
     */
    private static final String SHARED_PREFS = PACKAGE_NAME + ".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;         	// The current load and expand status.
    private LocalBroadcastManager broadcastManager;							// Allows this service (or its clients) to broadcast messages to this app.
    /**
     * Holds the loader of the current load or, after savePlaylist, the loader wrapping the
     * playlist being saved; onDestroy uses status to tell the two apart. Volatile because
     * onStartCommand reads it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist; an expand takes it as the source and a save writes it to a file.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set by a cancel request on the main thread and read by the worker thread after a load and
     * before an expand.
     */
    private volatile boolean cancelled;
    
    public Audioplayer_1591392185_82aad6d6b9_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1591392185_82aad6d6b9_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading or expanding, if either is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // onStartCommand() overridden to handle cancellation of loading and expanding in progress.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles queued intents one at a time, so a cancel handled in
        // onHandleIntent would wait until the load or expand it targets had finished; checking
        // here, on the main thread, lets it act at once.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Stop loading or expanding, if either is in progress.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy repeats the cancellation for a loader or
            // expander still pending or running.
            this.stopSelf();
        }
        // The cancel intent is still queued after this, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoading reports true while the file is
                // being read.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                // Get params.
                final String filename = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
                // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms. A value of 0 or less, which
                // createLoadIntent sends, turns off the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // By default, cached playlists older than one day are considered stale.
                // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // If cancelled during loading, report the cancellation.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation takes priority over any result, so a playlist returned just
                        // before a cancel is neither broadcast nor kept as loadedPlaylist; the
                        // ERROR broadcast carries CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylist(playlist, filename, ACTION_LOAD);
                        } else {
                            // Broadcast playlist not loaded.
                            Intent notLoadedIntent = new Intent();
                            // The STATUS extra carries whatever loadPlaylist left in status, such
                            // as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why no
                            // playlist came back.
                            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                boolean save = false;
                // Read once into a local so the same source is used throughout, even if
                // loadedPlaylist is replaced meanwhile.
                final Playlist sourcePlaylist = loadedPlaylist;
                if(sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // The four ids name string arrays that are passed to addTracks in this order:
                    // files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; if SAVE_AFTER_EXPANDING is set,
                    // savePlaylist later rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        if (intent.getBooleanExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                            save = true;
                        }
                    }
                    // A cancel that arrived before this request started is reported without
                    // building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Create and configure the expander.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if(expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.creator = sourcePlaylist.creator;
                                expander.info = sourcePlaylist.info;
                                expander.repeatMode = sourcePlaylist.repeatMode;
                                expander.shuffleMode = sourcePlaylist.shuffleMode;
                                // Generate the expanded playlist.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If cancelled during expanding, report the cancellation.
                    if (expander != null && expander.isCancelled()) {
                        // isCancelled covers a cancel that landed while build was running; any
                        // playlist build returned is then dropped.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Broadcast expanded playlist data.
                        if (playlist != null) {
                            // Update the playlist in AudioService.
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service is updated with the expanded playlist, which
                            // broadcastPlaylist also keeps as loadedPlaylist.
                            AudioService.onPlaylistExpanded(playlist);
                            // The broadcast comes before the optional save, so receivers see
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED, and the final status
                            // becomes SAVED or ERROR_SAVING rather than staying EXPANDED.
                            broadcastPlaylist(playlist, null, ACTION_EXPAND);
                            // Save the new playlist, if save flag set to true.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // A null result, for example when getResources returned null, is
                            // reported as ERROR_EXPANDING with the source id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save the loaded playlist to the file named in the intent.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME");
                // A null loadedPlaylist, or a missing or empty filename, ends in ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Replaces loader with a new one and reads the file. The rebuilt playlist is returned only
     * when the load was neither cancelled nor interrupted and is fresh enough. Otherwise it
     * returns null, leaving a status such as STALE or NOT_FOUND for the caller to broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so age is measured from the start of the request,
                // not from when reading ended.
                long ts1 = System.currentTimeMillis();
                loader.load(this, filename);
                // If the load was cancelled or failed, return null.
                if (loader.isCancelled() || loader.isInterrupted()) {
                    playlist = null;
                } else {
                    // Example with the default limit: ts1 = 100,000,000 and timestamp = 20,000,000
                    // give 80,000,000 ms, under 86,400,000, so the playlist is FRESH; a timestamp
                    // of 10,000,000 gives 90,000,000 and STALE.
                    long ageMillisecs = ts1 - loader.timestamp;
                    // If maxAgeMillisecs is greater than zero, a cached playlist older than that (or dated in the future) is stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // Reconstruct the playlist and pass it to the audio service.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation.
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
     * Writes playlist to filename through a loader built around it, then broadcasts PLAYLIST_SAVED
     * or ERROR with the filename. A null playlist, or a null or empty filename, skips writing and
     * reports ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This overwrites the loader field, which is why onDestroy checks for SAVING before
            // cancelling loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
	            try {
	                loader.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                broadcastPlaylistSaved(filename);
	            } catch (IOException e) {
	            	e.printStackTrace();
	                setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(filename, null);
	            }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Convenience setter for status - includes status save.
    private void setStatus(PlaylistStatus status) {
    	// broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so each caller
    	// sets status before broadcasting.
    	this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    // Broadcast PLAYLIST_SAVED action.
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast ERROR action.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets status just before this call, so STATUS names the outcome being
        // reported.
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS", status.name());
        // Filename and playlist id are added only when given: load and save errors pass a
        // filename, and expand errors pass an id when one exists.
        if(filename != null) {
        	intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
        	intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast PLAYLIST_LOADED or PLAYLIST_EXPANDED and keep the playlist as the loaded one.
    private void broadcastPlaylist(Playlist playlist, String filename, String action) {
        if (playlist != null) {
	        // The result is getActionPrefix() plus broadcast.PLAYLIST_EXPANDED or
	        // broadcast.PLAYLIST_LOADED.
	        String broadcastAction = getActionPrefix() + "broadcast.";
	        if (ACTION_EXPAND.equals(action)) {
	            broadcastAction += "PLAYLIST_EXPANDED";
	        } else if (ACTION_LOAD.equals(action)) {
	            broadcastAction += "PLAYLIST_LOADED";
	        }
	        Intent intent = new Intent();
	        intent.setAction(broadcastAction);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Stored before sending, so a receiver that calls getLoadedPlaylist on this broadcast
	        // gets this playlist.
	        loadedPlaylist = playlist;
	        if (filename != null && !"".equals(filename)) {
	            intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME", filename);
	        }
	        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	        broadcastManager.sendBroadcast(intent);
        }
	}

    private void saveStatus(String pref, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(pref, status.name());
                // commit writes synchronously on the calling thread, so the new status is in
                // preferences before the next broadcast goes out.
                sharedPrefsEditor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // When nothing has been stored yet, UNKNOWN is returned.
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading.
        return  (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING also returns true here, as it does in isLoading.
        return  (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        // Receivers register for this prefix followed by broadcast.PLAYLIST_LOADED,
        // PLAYLIST_EXPANDED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED or ERROR.
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audioplayer_1591392185_82aad6d6b9_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

    static Intent createLoadIntent(Context context, String filerl) {
        // The action string equals ACTION_LOAD. MAX_AGE_MILLISECS of 0 disables the staleness
        // check, so a file that loads without cancellation or interruption ends as FRESH whatever
        // its age.
        Intent intent = new Intent(PACKAGE_NAME + ".PlaylistManager.action.LOAD", null, context, Audioplayer_1591392185_82aad6d6b9_PlaylistManager.class);
        intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME",filerl);
  	    intent.putExtra("com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
  	    return intent;
    }
}
