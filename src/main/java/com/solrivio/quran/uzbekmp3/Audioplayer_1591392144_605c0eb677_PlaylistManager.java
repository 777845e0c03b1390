/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the current playlist with tracks from string-array resources, and
 * saving it. Each result goes into the static currentPlaylist, is passed to AudioService, and is
 * announced through local broadcasts. Every status change is also written to SharedPreferences, so
 * the static is* helpers can read the last state from any context. Cancel intents are acted on in
 * onStartCommand, on the main thread, which flags the running loader or expander while
 * onHandleIntent is busy.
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

public class Audioplayer_1591392144_605c0eb677_PlaylistManager extends IntentService {

	/**
	 * Intent extra keys - PlaylistManager-specific
	 */
	private static final String EXTRA_KEY_FILENAME = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	/**
	 * Age limit in milliseconds. createLoadIntent puts 0 here, which turns the staleness check
	 * off, while a load intent without this extra gets 86400000 (24 hours) in onHandleIntent.
	 */
	private static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_KEY_TITLES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_KEY_FILES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	/**
	 * Intent extras keys
	 */
	private static final String EXTRA_KEY_STATUS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS";

	/**
	 * Intent extras keys: broadcasts
	 */
	private static final String EXTRA_KEY_PLAYLIST_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$

	/**
	 * Broadcasts
	 */
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * The not-loaded broadcast carries the status and filename; the loaded broadcast carries the
	 * filename and playlist id instead.
	 */
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent actions
	 */
	private static final String ACTION_CANCEL = 
			"com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.action.SAVE";
	
	/**
	 * Preference storage
	 */
	private static final String PERSISTENT_SETTINGS = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager";
	/**
	 * Key under which setStatus stores PlaylistStatus.name(), and which readStatus parses back
	 * with valueOf.
	 */
	private static final String PERSISTED_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy flag these on the main thread while the worker
	 * thread is running them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives any one service instance and other classes reach it through the
	 * accessors below; an expand reads it, and loads and expands replace it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and never cleared in this class.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the persisted status; error and not-loaded broadcasts read it at the
	 * moment they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Matches the start of every action and broadcast string above, but not the extra keys, which
	 * use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392144_605c0eb677.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 skips the staleness check in loadPlaylist, so a file with any timestamp is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent theIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591392144_605c0eb677_PlaylistManager.class);
		theIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		theIntent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return theIntent;
	}
	
	/**
	 * Reads preferences rather than the service field, so it works without a running instance and
	 * returns the last state even after the service has stopped; it returns UNKNOWN if nothing was
	 * ever stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PERSISTENT_SETTINGS, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PERSISTED_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PERSISTED_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audioplayer_1591392144_605c0eb677_PlaylistManager() {
		super("Audioplayer_1591392144_605c0eb677_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it has to exist before onHandleIntent
		// runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Ensure we cancel a running load on receiving onDestroy
		if(status != PlaylistStatus.SAVING && loader != null) {
			// The SAVING check matters because savePlaylist reuses the loader field for the saver,
			// so a save in progress is not marked cancelled.
			if (loader != null && (loader.isRunning() || loader.isPending() == true)) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending() == true) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * Main request handler
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		long maxAge;
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the filename is checked, so isLoading returns true from this
				// point on.
				setStatus(PlaylistStatus.LOADING);
				// Initialise parameter overrides with those we've been given in the intent
				filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist sets STALE, FRESH, NOT_FOUND or ERROR_LOADING itself and returns
				// null in every case except FRESH.
				Playlist playlist = loadPlaylist(filename, maxAge);
				// If we've been cancelled, or a load or an expand was cancelled,
				// broadcast the cancellation as an error and leave.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra tells listeners why nothing was loaded; if the loader was
				// interrupted but not cancelled, it is still LOADING.
				if(playlist == null) {
					Intent theIntent = new Intent();
					theIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					theIntent.addCategory(Intent.CATEGORY_DEFAULT);
					theIntent.putExtra(EXTRA_KEY_STATUS, status.name());
					theIntent.putExtra(EXTRA_KEY_FILENAME, filename);
					broadcastManager.sendBroadcast(theIntent);
				} else {
					currentPlaylist = playlist;
					Intent theIntent = new Intent();
					theIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
					theIntent.addCategory(Intent.CATEGORY_DEFAULT);
					theIntent.putExtra(EXTRA_KEY_FILENAME, filename);
					theIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(theIntent);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String requestingPlaylistId = null;
				// Store the playlist we're expanding in case we have cancellation while expanding it
				Playlist requestingPlaylist = currentPlaylist; 
				if(requestingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				requestingPlaylistId = requestingPlaylist.id;
				Playlist playlist = null;
				// Initialise parameter overrides with those we've been given in the intent
				int resId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
				// An empty filename turns saving off. A null filename passes this check, so with
				// the flag set savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
				Resources resources;
				// If we've been cancelled, broadcast the cancellation as an error
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, requestingPlaylist.id);
					playlist = null;
				} else if(requestingPlaylist != null && ((resources = getResources()) != null)) {
					// Only id and title go to the constructor; the lines below copy the other
					// metadata so the expanded playlist keeps it.
					expander = new Playlist.PlaylistExpander(requestingPlaylist.id, requestingPlaylist.title);
					if(expander != null) {
						String[] mediaURIs = resources.getStringArray(resId); 
						String[] mediaTitles = resources.getStringArray(titlesResId);
						String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
						String[] mediaTypes = resources.getStringArray(typesResId);
						expander.creator = requestingPlaylist.creator;
						expander.info = requestingPlaylist.info;
						expander.annotation = requestingPlaylist.annotation;
						expander.image = requestingPlaylist.image;
						playlist = expander.addTracks
								(
										mediaURIs,
										mediaTitles,
										mediaDescriptions,
										mediaTypes
								).build();
					}
				}
				// Checked after build because a cancel from onStartCommand can arrive while tracks
				// are being added.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, requestingPlaylistId);
					return;
				}
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, requestingPlaylistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is notified with the expanded playlist, and only after
					// that is currentPlaylist replaced.
					AudioService.onPlaylistExpanded(playlist);
					Intent theIntent = new Intent();
					theIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
					theIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					theIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(theIntent);
					// Saving comes after the expanded broadcast, so listeners see EXPANDED before
					// SAVING and SAVED.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					} 
				} 					
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist as it stands; a null playlist or a missing filename
				// ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));			
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if(intent != null && (action = intent.getAction()) != null){
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} 
				if(expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy running the same cancellation
				// checks again.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when loading was cancelled or
	 * interrupted; status is set for each case except the last two.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load so the time spent reading the file does not count toward the
				// playlist's age.
				long dateNow = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.isInterrupted()) {
					// Cancelled or interrupted during loading - don't do anything 
				} else {
					long timestamp = loader.timestamp; 
					long deltaTimeStampFileAge = dateNow - timestamp;
					// If we've just passed a non zero max age, check playlist is not stale
					if (maxAge > 0 && (deltaTimeStampFileAge < 0 || deltaTimeStampFileAge > maxAge) ) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it in
					// currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by a saver wrapping the playlist; onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
		
	/**
	 * Every status change goes through here, so the field and the stored value stay in step.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		persistStatus(PERSISTED_STATUS, status);
	}
	
	private void persistStatus(final String key, final PlaylistStatus thestatus) {
		SharedPreferences settings = getSharedPreferences(PERSISTENT_SETTINGS, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, thestatus.name());
				// commit writes synchronously, so readers in other components see the new status
				// as soon as this returns; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent theIntent = new Intent();
		theIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		broadcastManager.sendBroadcast(theIntent);
	}
	
	/**
	 * The status extra is always sent; filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String relatedPlaylistId) {
		Intent theIntent = new Intent();
		theIntent.setAction(ERROR_BROADCAST_ACTION);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_KEY_STATUS, status.name());
		if(filename != null) {
			theIntent.putExtra(EXTRA_KEY_FILENAME, filename);
		}
		if(relatedPlaylistId != null) {
			theIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, relatedPlaylistId);
		}
		broadcastManager.sendBroadcast(theIntent);
	}
	
}
