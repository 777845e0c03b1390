/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Successful
 * loads and expansions become the shared static playlist, are passed to AudioService and are
 * announced through local broadcasts carrying the filename, playlist id or status. Each step
 * writes its status to private shared preferences, so other components can query it through the
 * static helpers even when no instance is running. The loader and expander fields are volatile so
 * a cancel from the main thread can reach the work in progress.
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

public class Audioplayer_1591392075_6f426f5e0a_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; set by broadcastLoaded and broadcastExpanded,
	 * read by the expand and save actions and by getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by every load and every save, so a cancel or onDestroy acts on whichever loader ran
     * last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Per-instance copy of the last status, always written together with the preference by
     * setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Only ever set to true, so it stays set for the rest of this instance's life and makes each
     * later load or expand report as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Public result actions for receivers to filter on; every broadcast sent also adds
     * CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION 					= Audioplayer_1591392075_6f426f5e0a_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION 				= Audioplayer_1591392075_6f426f5e0a_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION 						= Audioplayer_1591392075_6f426f5e0a_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION					= Audioplayer_1591392075_6f426f5e0a_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION											= Audioplayer_1591392075_6f426f5e0a_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

    private static final String LOAD_ACTION 										= Audioplayer_1591392075_6f426f5e0a_PlaylistManager.getActionPrefix() + "action.LOAD";
    /**
     * Read as a long; zero or less turns the age check in loadPlaylist off, and a missing extra
     * means one day.
     */
    private static final String LOAD_EXTRA_MAX_AGE_MILLISECS 						= "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String SAVE_ACTION 										= Audioplayer_1591392075_6f426f5e0a_PlaylistManager.getActionPrefix() + "action.SAVE";

    private static final String EXPAND_ACTION 						            	= Audioplayer_1591392075_6f426f5e0a_PlaylistManager.getActionPrefix() + "action.EXPAND";
    private static final String EXPAND_EXTRA_FILES_RESOURCE_ID 	            		= "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXPAND_EXTRA_TITLES_RESOURCE_ID 	            	= "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXPAND_EXTRA_DESCRIPTIONS_RESOURCE_ID 	            = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXPAND_EXTRA_TRACK_TYPES_RESOURCE_ID 	            = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the expand intent also carries a filename that is not empty.
     */
    private static final String EXPAND_EXTRA_SAVE_AFTER_EXPANDING 	            	= "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String CANCEL_ACTION 										= Audioplayer_1591392075_6f426f5e0a_PlaylistManager.getActionPrefix() + "action.CANCEL";

    private static final String FILENAME_EXTRA 										= "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME";
    private static final String STATUS_EXTRA 										= "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA 									= "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Key whose value is the name() of a PlaylistStatus constant.
     */
    private static final String STATUS_PREF 										= "STATUS";

    private static final String PREFERENCES_NAME 									= "com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager";

    public Audioplayer_1591392075_6f426f5e0a_PlaylistManager() {
        super(Audioplayer_1591392075_6f426f5e0a_PlaylistManager.class.getSimpleName());
    }

    /**
     * Shared by all action strings so they cannot clash with other components' actions.
     */
    public static String getActionPrefix() {
    	return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392075_6f426f5e0a.PlaylistManager.";
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast helper uses this manager, which is only ready after onCreate.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playList) {
    	currentPlaylist = playList;
    }
    
    /**
     * Cancel must be handled here because onHandleIntent runs requests in order, so a queued
     * cancel would only be seen after the current load or expand ended. Marking the loader
     * cancelled and cancelling the expander lets the running job notice, and stopSelf then
     * triggers onDestroy. The intent still goes to super, so it is queued and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		if (CANCEL_ACTION.equals(action)) {
    			cancelled = true;

    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			
    			if (expander != null) {
    				expander.cancel();
    			}
    			
    			stopSelf();
    		}
    	}

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a load request whose max age is 0, so the saved playlist is accepted however old its
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        final Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1591392075_6f426f5e0a_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		if (LOAD_ACTION.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(FILENAME_EXTRA);
    			// defaults to one day
    			final long maxAgeMilliseconds = intent.getLongExtra(LOAD_EXTRA_MAX_AGE_MILLISECS,
    					86400000L);
    			// A null or empty name ends in ERROR_LOADING; a null name also leaves the filename
    			// extra out of the error broadcast.
    			if (filename != null && !"".equals(filename)) {
    				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
    				// Cancellation is checked only after loadPlaylist returns, so by then a loaded
    				// playlist may already have been given to AudioService and marked FRESH before
    				// the status becomes CANCELLED_LOADING.
    				if (cancelled || ((loader != null && loader.isCancelled())
    						|| (expander != null && expander.isCancelled()))) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				} else {
    					if (loadedPlaylist != null) {
    						broadcastLoaded(loadedPlaylist, filename);
    					}
    					else {
    						// The broadcast carries the status loadPlaylist left: NOT_FOUND,
    						// STALE, ERROR_LOADING, or still LOADING when the loader reported an
    						// interruption.
    						broadcastNotLoaded(filename);
    					}
    				}
    			} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
    			}
    		} else if (EXPAND_ACTION.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);

    			// Expanding works on the playlist published by an earlier load or expand; with
    			// none, the error broadcast has neither filename nor id.
    			final Playlist collapsedPlaylist = Audioplayer_1591392075_6f426f5e0a_PlaylistManager.currentPlaylist;
    			if (collapsedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
    			} else {
	    			final String playlistID = collapsedPlaylist.id;
	    			// A missing id reads as 0, which is not a valid resource, so getStringArray
	    			// would throw Resources.NotFoundException; callers must supply all four
	    			// arrays.
	    			final int intentFilesResourceID = intent.getIntExtra(EXPAND_EXTRA_FILES_RESOURCE_ID, 0);
	    			final int intentTitlesResourceID = intent.getIntExtra(EXPAND_EXTRA_TITLES_RESOURCE_ID, 0);
	    			final int intentDescriptionsResourceID = intent.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
	    			final int intentTrackTypesResourceID = intent.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
	    			final String filename = intent.getStringExtra(FILENAME_EXTRA);
	    			// "".equals(null) is false, so a null filename with the flag set still asks
	    			// for a save, which savePlaylist then rejects with ERROR_SAVING.
	    			final boolean saveExpandedPlaylist = 
	    					!"".equals(filename)
	    					&& intent.getBooleanExtra(EXPAND_EXTRA_SAVE_AFTER_EXPANDING, false);
	    			Playlist expandedPlaylist = null;
	    			if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, collapsedPlaylist.id);
	    			} else { 
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(intentFilesResourceID);
								final String[] titles = resources.getStringArray(intentTitlesResourceID);
								final String[] descriptions = resources.getStringArray(intentDescriptionsResourceID);
								final String[] trackTypes = resources.getStringArray(intentTrackTypesResourceID);
								// Copying these keeps the collapsed playlist's metadata on the
								// expanded one, which otherwise gets only id, title and the new
								// tracks.
								expander.info = collapsedPlaylist.info;
								expander.image = collapsedPlaylist.image;
								expander.creator = collapsedPlaylist.creator;
								expander.annotation = collapsedPlaylist.annotation;
								expandedPlaylist = expander.addTracks(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
	    			} 

	    			// Cancellation wins over a finished result: even a built playlist is not
	    			// published once the expander reports cancelled.
	    			if (expander != null && expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistID);
	    			} else if (expandedPlaylist != null) {
	    				handleExpandResults(collapsedPlaylist, expandedPlaylist, playlistID, filename, saveExpandedPlaylist);
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistID);
	    			}
    			}
    		} else if (SAVE_ACTION.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			// Saves whatever playlist is currently shared; a null one or a missing filename
    			// ends in ERROR_SAVING inside savePlaylist.
    			final Playlist playlist = Audioplayer_1591392075_6f426f5e0a_PlaylistManager.currentPlaylist;
    			final String filename = intent.getStringExtra(FILENAME_EXTRA);
    			savePlaylist(playlist, filename);
    		} else if (CANCEL_ACTION.equals(action)) {
    			// handled in onStartCommand
    		}
    	}
    }

    @Override
    public void onDestroy() {
    	// A loader used for saving is left alone so a save in progress is not marked cancelled
    	// while the service stops.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
	/**
	 * These helpers read the persisted status, so they show the last step any instance recorded; a
	 * process that dies mid-load leaves LOADING stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The stored text is always an enum name written by saveStatus; valueOf would throw
	 * IllegalArgumentException for any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * commit() writes synchronously, so the new status is stored before the caller sends its
	 * broadcast and receivers querying getStatus see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(STATUS_PREF, this.status);
	}

	private void saveStatus(String preferenceName, PlaylistStatus preferenceValue) {
    	final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (preferences != null) {
    		final SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(preferenceName, preferenceValue.name());
    			editor.commit();
    		}
    	}
    }
	
	/**
	 * The playlist is marked EXPANDED and announced before any save, so a requested save then
	 * moves the status on to SAVED or ERROR_SAVING and sends its own broadcast.
	 */
	private void handleExpandResults(Playlist collapsedPlaylist, Playlist expandedPlaylist, String playlistID, String filename, boolean saveExpandedPlaylist) {
	    if (expandedPlaylist != null) {
	    	setStatus(PlaylistStatus.EXPANDED);
	    	// The service is notified with the expanded playlist, before currentPlaylist is
	    	// swapped in broadcastExpanded.
	    	AudioService.onPlaylistExpanded(expandedPlaylist);
			broadcastExpanded(expandedPlaylist);
			if (saveExpandedPlaylist) {
				savePlaylist(expandedPlaylist, filename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistID);
		}
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is swapped before sending, so a receiver calling
			// getCurrentPlaylist gets the new one.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastNotLoaded(String filename2) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver learns why nothing was loaded from the status name rather than from a
		// playlist.
		broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());
		broadcastIntent.putExtra(FILENAME_EXTRA, filename2);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistID) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always sent; filename and playlist id only when known.
		broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, the expanded playlist replaces the shared one before receivers are
			// told.
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     * The time is taken before loading, so age is measured from the request. Example: max age
     * 86400000 and a timestamp two hours earlier give age 7200000, within range, so the playlist
     * is built and marked FRESH; a timestamp in the future gives a negative age and STALE unless
     * the max age is zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    	Playlist playlist = null;
    	// The new loader is stored in the field first so a cancel arriving during load can mark
    	// it.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			final long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// A cancelled or interrupted load returns null and leaves the status at LOADING
    			// for the caller to resolve.
    			if (loader.isCancelled() || loader.isInterrupted()) {
    			} else {
    				final long age = now - loader.timestamp;
    				if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
        				playlist = loader.createPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        		    	// AudioService gets the playlist here, before onHandleIntent checks for
        		    	// cancellation or broadcasts.
        		    	AudioService.onPlaylistLoaded(playlist);
    				} else { 
    					setStatus(PlaylistStatus.STALE);
    				}
    			}
    		} catch (FileNotFoundException ex) {
    			// Caught before IOException because FileNotFoundException is a subclass of it; a
    			// missing file counts as NOT_FOUND, not as an error.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ex) {
    			ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		// The loader wrapping the playlist to save replaces the field, and while the status is
    		// SAVING onDestroy does not cancel it.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
    				loader.save(this, filename);
    				// SAVED is set only when save returns without an IOException; a failure
    				// reports ERROR_SAVING with the filename.
    				setStatus(PlaylistStatus.SAVED);
    				broadcastSaved(filename);
    			} catch (IOException ex) {
    				ex.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(filename, null);
    			}
    		} 
    	}
    }
}
