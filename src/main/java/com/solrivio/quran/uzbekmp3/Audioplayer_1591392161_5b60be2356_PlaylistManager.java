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
 * IntentService that loads, expands and saves one playlist at a time on a worker thread, reporting
 * each outcome by local broadcast and persisting its status so other components can poll it.
 */
public class Audioplayer_1591392161_5b60be2356_PlaylistManager extends IntentService {

    private static final String APP_PREFIX = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392161_5b60be2356.";

    // Prefix of the intent extras
    private static final String EXTRA_PREFIX = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.";

    // prefs keys
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    // prefs name
	private static final String PREFERENCES_NAME = APP_PREFIX + "PlaylistManager";

	// broadcast actions
	public static String getActionPrefix() {
		// Public so other components build the same action and broadcast names. Changing it
		// renames every action and broadcast defined below.
		return APP_PREFIX + "PlaylistManager.";
	}
	/**
	 * Broadcast and action names share one prefix, so a receiver filter must use these exact
	 * strings.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_ERROR = 
			getActionPrefix() + "broadcast.ERROR";

	// actions
	static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";

	// intent extras
	static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPAND =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Constructor required by the System.
	 */
	public Audioplayer_1591392161_5b60be2356_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1591392161_5b60be2356_PlaylistManager");
	}

	// Current status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The playlist loader and expander.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// The LocalBroadcastManager
	private LocalBroadcastManager broadcaster;

	// The loaded Playlist
	private static Playlist loadedPlaylist;

	// Set to true when this service is cancelled.
	private volatile boolean cancelled;

	/**
	 * Intent for loading a new Playlist.
	 * 
	 * @param context
	 * @param filename
	 * @return Intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Max age 0 disables the staleness check, so a load started here accepts the file however
		// old it is.
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1591392161_5b60be2356_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}

	/**
	 * Loads a Playlist from a file.
	 * 
	 * @param filename
	 * @param maxAge
	 * @return Playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Returns null on staleness, missing file, I/O error or cancellation; the status set here
		// tells callers which.
		Playlist playlist = null;
		// The loader is stored in the field before load starts. A CANCEL arriving on the main
		// thread can then mark this same loader as cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is read before loading, so a slow load does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or interrupted load sets no status here and returns null. The status
				// stays LOADING for the caller to resolve.
				if(!loader.isCancelled() && !loader.isInterrupted()) {
					long playlistAge = now - loader.timestamp;
					// A negative age means the file's timestamp is in the future; that is treated
					// as stale too. Example: maxAge 86400000 with the file 90000000 ms old gives
					// STALE.
					if(maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the new playlist from this worker thread, before the
					// caller sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch must stay ahead of the
				// IOException one. A missing file is reported as NOT_FOUND, and other read
				// failures as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status from the PlaylistManager's SharedPreferences.
	 * 
	 * @param context
	 * @return
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Missing key yields UNKNOWN; a stored name that matches no enum constant makes valueOf
		// throw.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(settings != null && settings.contains(PLAYLIST_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS_KEY, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Static, so the playlist outlives this service instance and is shared with callers in the
	 * process.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * The broadcast carries the status field as it is at this moment, so every caller sets the
	 * status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();

		// Set the broadcast action
		intent.setAction(ACTION_BROADCAST_ERROR);

		// Add the "default" category
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Pass along a status string.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are attached only when present. Receivers must cope with either
		// extra being absent.
		if(filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// Send the broadcast.
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read persisted status, so a value left behind by a killed process still counts.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading as well as saving, since an expand may end with a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets up the broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// This is created before any intent is handled, so the broadcast helpers can rely on it.
		// LocalBroadcastManager delivers only inside this process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels the Service's tasks when it is destroyed by the system.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so a partly written file is not abandoned midway.
		if(status != PlaylistStatus.SAVING){
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		// super.onDestroy quits the worker looper, so intents still waiting in the queue are never
		// handled.
		super.onDestroy();
	}

	/**
	 * The System calls this to perform a one-off task on a background thread.
	 * 
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty name goes from
				// LOADING to ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

				if(filename != null && !"".equals(filename)) {

					// cancelled is set only by onStartCommand and is never cleared in this class.
					// It stays true for the rest of this instance.
					Playlist playlist = loadPlaylist(filename, maxAge);

					// If the service, the loader or the expander was cancelled, report an error instead.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						// This overrides any status loadPlaylist set, including FRESH. A playlist
						// already handed to AudioService is still reported as cancelled, and no
						// LOADED broadcast follows.
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if(playlist != null) {
						broadcastPlaylist(playlist, filename, ACTION_BROADCAST_PLAYLIST_LOADED);
					} else {
						// Create a new Intent to broadcast to the app
						Intent broadcastIntent = new Intent();

						// Set the broadcast action
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);

						// Add the "default" category
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Pass along a status string.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());

						// Add the filename
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						// Send the broadcast.
						broadcaster.sendBroadcast(broadcastIntent);
					}	
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// While EXPANDING is stored, isLoading and isSaving both answer true for other
				// components.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the static loaded playlist; with none loaded there is nothing
				// to expand.
				Playlist sourcePlaylist = loadedPlaylist;
				Playlist result = null;
				if(sourcePlaylist != null) {
					playlist = sourcePlaylist;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then reports
					// ERROR_SAVING instead.
					boolean save = (!("".equals(filename)) &&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false)));
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// This branch does not end the method. The checks below still run with a
						// null result, so another error broadcast follows this one.
						this.broadcastError(null, playlist.id);
					} else if (sourcePlaylist != null) {
						Resources r = getResources();
						if(r != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if(expander != null) {
								// Resource ids default to 0 when an extra is missing, which is not
								// a valid string-array id.
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// The expanded list keeps the creator, info, annotation and image
								// of the loaded playlist. Only the tracks come from the resource
								// arrays.
								expander.creator=sourcePlaylist.creator;
								expander.info=sourcePlaylist.info;
								expander.annotation=sourcePlaylist.annotation;
								expander.image=sourcePlaylist.image;
								result = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						} 
					} 
					// Checked after expand because a cancel can arrive while expand is running.
					if(expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(result);
						if(result != null) {										
							broadcastPlaylist(result, null, ACTION_BROADCAST_PLAYLIST_EXPANDED);
						}
						// Saving happens after the expanded broadcast, so receivers see EXPANDED
						// before SAVING or SAVED.
						if(save) {
							// A successful save moves the stored status on from EXPANDED to SAVED.
							savePlaylist(result, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlist.id);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The static loadedPlaylist is saved as it stands when this intent is handled.
				// When it is null, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Saves a Playlist to a file.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist or null/empty filename skips the write and falls through to ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here means a later cancel targets this save, not the earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the ERROR_SAVING report below. That report is reached only
				// on bad input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Setter for status.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// Field and preferences are both updated so in-process and cross-component readers agree.
		this.status = status;
		saveStatus(PLAYLIST_STATUS_KEY, this.status);
	}

	/**
	 * Broadcasts a Playlist that has been expanded or loaded.
	 * 
	 * @param playlist
	 * @param filename
	 * @param action
	 */
	private void broadcastPlaylist(Playlist playlist, String filename, String action) {
		// A null playlist sends no broadcast at all.
		if(playlist != null) {
			// Create a new Intent to broadcast to the app
			Intent broadcastIntent = new Intent();

			// Set the broadcast action
			broadcastIntent.setAction(action);

			// Add the "default" category
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Pass along the Playlist reference
			loadedPlaylist=playlist;

			// Add the filename, if it's available.
			if(filename != null) {
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}

			// Pass along the Playlist ID
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			// Send the broadcast.
			broadcaster.sendBroadcast(broadcastIntent);
		} 
	}

	/**
	 * Saves status in SharedPreferences.
	 * 
	 * @param key
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		// This uses the same preferences file and mode as readStatus, so the static readers see
		// what is written here.
		final SharedPreferences settings = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				// The enum name is stored, and readStatus parses it with valueOf. Renaming a
				// PlaylistStatus constant breaks values already saved.
				editor.putString(key, status.name());
				// commit is synchronous, so readStatus sees the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that a Playlist was saved.
	 * 
	 * @param filename
	 */
	private void broadcastSaved(String filename) {
		// Create a new Intent to broadcast to the app
		Intent broadcastIntent = new Intent();

		// Set the broadcast action
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);

		// Add the "default" category
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Pass along the filename. 
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		// Send the broadcast.
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Handle the CANCEL action immediately.
	 * 
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL must be handled here because onHandleIntent runs queued intents one by one and
		// would reach it only after the current job.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Setting the flag first lets the running job see it at its next check.
				cancelled = true;
				if(loader != null) {
					// The loader is cancelled by setting its state directly, the same way
					// onDestroy does.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even with intents still queued.
				// onDestroy then runs and cancels the loader and expander a second time.
				this.stopSelf();
			}
		}
		// super.onStartCommand is what queues the intent for onHandleIntent. CANCEL is therefore
		// queued too and later reaches the empty branch there. The IntentService default start
		// mode is returned.
		return super.onStartCommand(intent, flags, startId);
	}

}
