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
 * <p>
 * An {@link android.app.IntentService} subclass that handles asynchronous loading,
 * expanding and saving of playlists. The
 * {@link com.solrivio.quran.uzbekmp3.Playlist.PlaylistExpander} class expands playlists that
 * are defined in Java res/values/*.xml files and the result can be saved to a file by
 * this service via {@link com.solrivio.quran.uzbekmp3.Playlist.PlaylistLoader}.
 * Playlists can be loaded from files via {@link com.solrivio.quran.uzbekmp3.Playlist.PlaylistLoader}.
 * </p>
 * <p>
 * A large number of {@link android.content.Intent} "actions" are defined in this
 * service.
 * </p>
 */
public class Audioplayer_1591392087_f96e4bd0bb_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for the shared-preferences file name and for every broadcast action built by
	 * getPrefix().
	 */
	protected static final String BASE_STRING = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392087_f96e4bd0bb.PlaylistManager";

	protected static final String BASE_PREFERENCE_NAME = BASE_STRING;

	/**
	 * Key under which setStatus() persists the status name, read back by readStatus() from any
	 * context in the package.
	 */
	protected static final String PREFERENCE_NAME_STATUS = "STATUS";
	
	/** The current playlist being managed by the service */
	private static Playlist currentPlaylist = null;

	/** The status of the current playlist's state */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set from onStartCommand on the main thread while onHandleIntent runs on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled = false;
	
	private volatile Playlist.PlaylistLoader loader = null;

	private volatile Playlist.PlaylistExpander expander = null;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Read the status of the playlist manager from internal persistence. This is
	 * a static method that can be used outside this class, but within this
	 * package.
	 * 
	 * @param contextWrapper The context to interrogate with, for example, an Activity
	 * @return The status of the {@link Audioplayer_1591392087_f96e4bd0bb_PlaylistManager}
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has ever been persisted.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(BASE_PREFERENCE_NAME, MODE_PRIVATE);
		
		if ( prefs != null && prefs.contains(PREFERENCE_NAME_STATUS)) {
			String statusName = prefs.getString(PREFERENCE_NAME_STATUS, PlaylistStatus.UNKNOWN.name());
			
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(statusName);
		}
		
		return result;
	}
	

	/**
	 *
	   @return the prefix used to execute all intent actions
	 */
	public static String getPrefix() {
		// Broadcast actions are this prefix plus a "broadcast.*" literal, e.g. prefix +
		// "broadcast.ERROR".
		return BASE_STRING + ".";
	}
	
	/**
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return true if the playlist manager is in <code>LOADING</code> or <code>EXPANDING</code> status
	 * @param contextWrapper
	 */
	static boolean isLoadingOrExpanding(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		boolean result = status == PlaylistStatus.LOADING || 
							status == PlaylistStatus.EXPANDING;
		
		return result;
	}

	/**
	 * @return true if the playlist manager is in <code>EXPANDING</code> status
	 * @param contextWrapper
	 */
	static boolean isExpanding(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		boolean result = status == PlaylistStatus.EXPANDING;
		
		return result;
	}

	/**
	 * @return true if the playlist manager is in <code>SAVING</code> or <code>EXPANDING</code> status
	 * @param contextWrapper
	 */
	static boolean isSavingOrExpanding(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		boolean result = status == PlaylistStatus.SAVING || 
							status == PlaylistStatus.EXPANDING;
		
		return result;
	}

	/* package */ static Intent createLoadIntent(Context context, String playlistFilename) {
		// Explicit component so only this service receives the load request.
		Intent result = new Intent(ACTION_LOAD);
		Class<?> clazz = Audioplayer_1591392087_f96e4bd0bb_PlaylistManager.class;
		result.setClass(context, clazz);

		//
		// Set required intent extras
		//
		result.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 disables the staleness check in loadPlaylist, so any saved playlist loads
		// regardless of timestamp.
		result.putExtra(EXTRA_MAX_AGE_MS, 0L);
		
		return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1591392087_f96e4bd0bb_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	/**
	 * Intent action literals
	 */
	/** Save the playlist to internal storage */
	private static final String ACTION_SAVE = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392087_f96e4bd0bb.PlaylistManager.action.SAVE";
	/** Load a playlist from internal storage */
	private static final String ACTION_LOAD = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392087_f96e4bd0bb.PlaylistManager.action.LOAD";
	/** Expand a playlist */
	private static final String ACTION_EXPAND = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392087_f96e4bd0bb.PlaylistManager.action.EXPAND";
	/** Cancel a running load or expand operation */
	private static final String ACTION_CANCEL = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392087_f96e4bd0bb.PlaylistManager.action.CANCEL";
	
	/**
	 * Intent action broadcast literals, appended to {@link #getPrefix()}
	 */
	/** The playlist expanded successfully */
	private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	/** The playlist saved successfully */
	private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	/** The playlist loaded successfully */
	private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	/** The playlist was not loaded for some reason */
	private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Sent for every failure or cancellation; EXTRA_STATUS carries the persisted status name to
	 * tell them apart.
	 */
	private static final String ACTION_ERROR = "broadcast.ERROR";
	
	/**
	 * Intent extra keys
	 */
	/** The maximum age in milliseconds of a playlist to load */
	private static final String EXTRA_MAX_AGE_MS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** The filename of the playlist */
	/* package */ static final String EXTRA_FILENAME = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME";
	/** Set this extra to indicate that the playlist should be saved after expanding */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** The status of the playlist */
	/* package */ static final String EXTRA_STATUS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS";
	/** The playlist ID */
	/* package */ static final String EXTRA_PLAYLIST_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID";
	/** The resource ID of the files array of strings */
	private static final String EXTRA_FILES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID";
	/** The resource ID of the titles array of strings */
	private static final String EXTRA_TITLES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID";
	/** The resource ID of the descriptions array of strings */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** The resource ID of the optional track types array of strings */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Required override to construct the IntentService
	 */
	public Audioplayer_1591392087_f96e4bd0bb_PlaylistManager() {
		super("Audioplayer_1591392087_f96e4bd0bb_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before onHandleIntent runs, since every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel any running load or expand operation
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader used for saving is left to finish so the file is not left half written.
		if ( this.status != PlaylistStatus.SAVING ) {
			if ( this.loader != null ) {
				if (this.loader.isRunning() || this.loader.isPending() ) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if ( this.expander != null ) {
			if ( this.expander.isRunning() || this.expander.isPending() ) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Without the extra, playlists older than one day (86400000 ms) are treated as
				// stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
				
				if (filename != null && ! "".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAge);
				
					// Cancellation can arrive from onStartCommand at any time, so it is checked
					// after the blocking load returns.
					if ( !this.cancelled &&
							(this.loader == null || ! this.loader.isCancelled()) &&
							(this.expander == null || ! this.expander.isCancelled()) ) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audioplayer_1591392087_f96e4bd0bb_PlaylistManager.getPrefix() + ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,  filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1591392087_f96e4bd0bb_PlaylistManager.getPrefix() + ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status here is whatever loadPlaylist set, e.g. STALE or
							// NOT_FOUND, so receivers can tell why.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist last set by a load or setCurrentPlaylist; with
				// none, the ERROR_EXPANDING branch runs.
				Playlist source = currentPlaylist;
				Playlist expanded = null;
				
				if (source != null) {
					String playlistID = source.id;

					// Resource ID 0 is the default, so a missing extra makes getStringArray throw
					// Resources.NotFoundException.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
		
					boolean overWrite;
					
					// An empty filename disables saving after expansion even when
					// EXTRA_SAVE_AFTER_EXPANDING is set.
					if ( "".equals(filename) ) {
						overWrite = false;
					} else {
						overWrite = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if ( this.cancelled ) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, source.id);
					} else {
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;
						
						if (source != null) {
							Resources res = this.getResources();
							
							if ( res != null ) {
								this.expander = new Playlist.PlaylistExpander(source.id, source.title);
	
								if ( this.expander != null ) {
									files = res.getStringArray(filesResID);
									titles = res.getStringArray(titlesResID);
									descriptions = res.getStringArray(descriptionsResID);
									trackTypes = res.getStringArray(trackTypesResID);
									this.expander.creator = source.creator;
									this.expander.info = source.info;
									this.expander.annotation = source.annotation;
									this.expander.image = source.image;
									expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					if ( this.expander == null || ! this.expander.isCancelled() ) {
						if (expanded != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is notified with the expanded playlist, before
							// currentPlaylist is replaced by it.
							AudioService.onPlaylistExpanded(expanded);
		
							if (expanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audioplayer_1591392087_f96e4bd0bb_PlaylistManager.getPrefix() + ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
								// The expanded playlist replaces the source as current before
								// receivers are told.
								currentPlaylist = expanded;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Saving runs after the broadcast, so listeners see EXPANDED first and
							// then SAVED or ERROR.
							if (overWrite) {
								this.savePlaylist(expanded, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistID);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistID);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				Playlist source = currentPlaylist;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				this.savePlaylist(source, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			String action = intent.getAction();
			
			if ( ACTION_CANCEL.equals(action) ) {
				// onStartCommand runs on the main thread, so cancel takes effect even while the
				// worker is busy with an earlier intent.
				this.cancelled = true;
				
				if ( this.loader != null ) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if ( this.expander != null ) {
					this.expander.cancel();
				}
				
				// Stops the service; onDestroy then cancels anything still running.
				this.stopSelf();
			}
		}
		
		// Passing the cancel intent to super also queues it for onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save the playlist to file
	 * 
	 * @param source
	 * @param filename
	 */
	private void savePlaylist(Playlist source, String filename) {
		// Starts as an error so a null source or empty filename also reports ERROR_SAVING.
		boolean error = true;
		
		if ( ( source != null ) && ( filename != null ) && ( "".equals(filename) == false) ) {
			this.setStatus(PlaylistStatus.SAVING);
	
			final Playlist playist = source;
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playist);
			this.loader = loader;
			
			if ( loader == null ) {
				return;
			}
			
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				error = false;
			} catch (IOException e) {
				error = true;
				e.printStackTrace();
			}
		}
		
		if ( error ) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Load a serialized playlist by name from the persistence store. If the loaded playlist
	 * is older than maxAge milliseconds it is not loaded and the status becomes
	 * <code>STALE</code>
	 * 
	 * @param playlistName The serialized playlist's file name
	 * @param maxAge In milliseconds, the maximum age to load a playlist
	 * 
	 * @return the loaded playlist, only if it is not older than maxAge, or null
	 */
	private Playlist loadPlaylist(String playlistName, long maxAge) {
		Playlist ret = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		Playlist.PlaylistLoader loader = this.loader;
		
		if ( loader == null ) {
			return ret;
		}
		
		PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
		
		try {
			// Time is taken before opening, so a slow open does not add to the computed age.
			long ctm = System.currentTimeMillis();
			loader.load(this, playlistName);
			if ( loader.isCancelled() || loader.isInterrupted() ) {
				return ret;
			}
			long age = ctm - loader.timestamp;
			// A timestamp in the future (negative age) also counts as stale; maxAge of 0 or less
			// skips the check.
			if ( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
				this.setStatus(PlaylistStatus.STALE);
				return ret;
			}
			ret = loader.createPlaylist(this);
			// FRESH is set before AudioService is told, so readers of the status see the load as
			// done.
			this.setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(ret);
			return ret;
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than a generic loading error.
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		
		this.setStatus(status);
		
		return ret;
	}

	/**
	 * Save the playlist's status to persistence as a String
	 * 
	 * @param key The key to use within persistence
	 * @param value The status to be saved as a String with name() and valueOf()
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(BASE_PREFERENCE_NAME, MODE_PRIVATE);
		
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
	
			if ( editor != null ) {
				editor.putString(key, value.name());
				// commit() writes synchronously so readStatus from another component sees the new
				// value at once.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent result = new Intent();
		
		result.setAction(Audioplayer_1591392087_f96e4bd0bb_PlaylistManager.getPrefix() + ACTION_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		
		result.putExtra(EXTRA_STATUS, this.status.name());
		
		if ( filename != null ) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistID != null ) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		this.broadcastManager.sendBroadcast(result);
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step; always use this rather than
	 * assigning status.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		this.saveStatus(PREFERENCE_NAME_STATUS, value);
	}
	
	private void broadcastSaved(String filename) {
		Intent result = new Intent();
		
		result.setAction(Audioplayer_1591392087_f96e4bd0bb_PlaylistManager.getPrefix() + ACTION_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		
		result.putExtra(EXTRA_FILENAME, filename);
		
		this.broadcastManager.sendBroadcast(result);
	}

}
