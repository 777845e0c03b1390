/*
 * Runs playlist work as an IntentService. Load, expand and save requests arrive as intents and are
 * handled one at a time on a worker thread in onHandleIntent, while a cancel request is acted on
 * at once in onStartCommand. A loaded or expanded playlist is kept in the static loadedPlaylist,
 * which later expand and save requests read, so a load has to come before them. Each step records
 * a PlaylistStatus both in a field and in private shared preferences, where the static is... and
 * readStatus helpers let other components query it. Outcomes go out as local broadcasts carrying
 * the filename, playlist id or status, and AudioService is also called directly when a playlist is
 * loaded or expanded.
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

/**
 * An IntentService instance stops itself once its queue is empty, so per-instance fields do not
 * survive between batches of requests; the last playlist is therefore kept in a static field.
 */
public class Audioplayer_1591392094_f6a3e9095e_PlaylistManager extends IntentService {
	/**
	 * Namespace for every action and broadcast name below; extras use the separate EXTRA_PREFIX
	 * instead.
	 */
	private static final String ACTION_PREFIX = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392094_f6a3e9095e.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Name of the private preferences file that holds the persisted status under the STATUS key,
	 * written by saveStatus and read by readStatus.
	 */
	private static final String STATUS_SETTINGS = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392094_f6a3e9095e.PlaylistManager";
	private static final String STATUS_PROPERTY = "STATUS";
	/* Maximum playlist age used when a load request carries none: one day. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/* The status of the manager. Starts as UNKNOWN on initialization, adjusts to reflect status changes based on
	actions. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/* The local broadcast manager. */
	private LocalBroadcastManager localBroadcast;

	/* The Last Playlist that was loaded.
	 */
	private static Playlist loadedPlaylist;

	/* Set once a cancel request has arrived */
	private volatile boolean cancelled;

	/**
	 * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
	 * cancel them while onHandleIntent is still working on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1591392094_f6a3e9095e_PlaylistManager() {
		super( "Audioplayer_1591392094_f6a3e9095e_PlaylistManager" );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this instance, and onHandleIntent only runs after onCreate,
		// so it is set before any broadcast.
		localBroadcast = LocalBroadcastManager.getInstance(this); //In case we need to broadcast

	}

	/**
	 * These checks read the persisted status rather than the instance field, so they give an
	 * answer from any component, even when no service instance is alive.
	 */
	static boolean isSavingOrExpanding(ContextWrapper with) {
		PlaylistStatus pmStatus = readStatus(with);
		return pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper with) {
		PlaylistStatus pmStatus = readStatus(with);
		return pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper with) {
		PlaylistStatus pmStatus = readStatus(with);
		return pmStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	static void setLoadedPlaylist( Playlist playlist ) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the preferences file has no STATUS entry, for example before the first
	 * setStatus call; otherwise the stored enum name is mapped back with valueOf.
	 */
	static PlaylistStatus readStatus( ContextWrapper currentContext ) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = currentContext.getSharedPreferences(STATUS_SETTINGS, Context.MODE_PRIVATE);

		//Set the playlist status:
		if( prefs != null ) {
			if (prefs.contains("STATUS")) {
				//set the current value:
				playlistStatus = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name()) );
			}
		}

		return playlistStatus;
	}

	//Writes the status to shared preferences:
	private void saveStatus( String property, PlaylistStatus value ) {
		SharedPreferences prefs = getSharedPreferences(STATUS_SETTINGS, Context.MODE_PRIVATE);
		if( prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( property, value.name() );
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The max age is set to 0, which turns off the freshness check in loadPlaylist, so a saved
	 * playlist of any age is accepted.
	 */
	static Intent createLoadIntent( Context ctx, String playlistPath ) {
		Intent retVal = new Intent( ACTION_LOAD, null, ctx, Audioplayer_1591392094_f6a3e9095e_PlaylistManager.class );

		retVal.putExtra(EXTRA_FILENAME, playlistPath);
		retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return retVal;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		Intent broadcastIntent;
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus( PlaylistStatus.LOADING );

				String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; intents built by
				// createLoadIntent always carry 0.
				long maxPlaylistAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
				if( playlistPath != null && !"".equals(playlistPath) ) {
					playlist = loadPlaylist( playlistPath, maxPlaylistAgeMillisecs );
					// A cancel from onStartCommand can arrive while loadPlaylist is running; it
					// takes priority, so even a playlist that did load is reported as
					// CANCELLED_LOADING rather than broadcast as loaded.
					if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( playlistPath, null );
					} else if( playlist != null ) {
						broadcastPlaylistLoaded( playlist, playlistPath );
					} else {
						// A null result without a cancel means loadPlaylist returned nothing,
						// usually after setting STALE, NOT_FOUND or ERROR_LOADING; the status
						// extra passes that reason on to receivers.
						broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistPath);
						localBroadcast.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( playlistPath, null );
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus( PlaylistStatus.EXPANDING );

				// Expansion works on the playlist left by the last load or expand; if there is
				// none, it fails with ERROR_EXPANDING and sends no id.
				playlist = loadedPlaylist;
				if( playlist != null ) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the extra set to true and a filename other than the
					// empty string; savePlaylist still rejects a null name by reporting
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId );
					} else {
						Resources res = getResources();
						if( res != null ) {
							this.expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
							if( this.expander != null ) {
								// The four string arrays come from the resource ids in the request
								// and are passed together to addTracks, and build() then produces
								// the expanded playlist; the creator, info, annotation and image
								// fields are copied across from the current playlist first.
								String[] audioFiles = res.getStringArray(filesResId);
								String[] audioInfo = res.getStringArray(titlesResId);
								String[] audioDescriptions = res.getStringArray(descriptionResId);
								String[] fileTypes = res.getStringArray(trackTypesResId);
								this.expander.creator = playlist.creator;
								this.expander.info = playlist.info;
								this.expander.annotation = playlist.annotation;
								this.expander.image = playlist.image;
								expandedPlaylist = expander.addTracks(audioFiles, audioInfo, audioDescriptions, fileTypes).build();
							}
						}
					}
					// Checked after building because onStartCommand may cancel the expander while
					// addTracks is still running.
					if( this.expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					} else if( expandedPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						// The service is notified with the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if( expandedPlaylist != null ) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the static playlist lets a later save or expand request
							// act on the expanded version.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcast.sendBroadcast(broadcastIntent);
						}

						if( saveAfterExpanding ) {
							savePlaylist( expandedPlaylist, filename );
						}

					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus( PlaylistStatus.SAVING );

				// Saves whatever the last load or expand left behind; if there is nothing,
				// savePlaylist reports ERROR_SAVING.
				playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist( playlist, filename );
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * onHandleIntent takes intents one at a time on a worker thread, so a cancel waiting in the
	 * queue would only be seen after the current job ends. Handling it here on the main thread
	 * reaches the running loader or expander at once. The intent is still passed to super, which
	 * queues it, and onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if( intent != null ) {
			String action = intent.getAction();
			if ( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				//Stop the service right away:
				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled; a pending or running load is cancelled.
		if( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if( expander != null && ( expander.isPending() || expander.isRunning() ) ) expander.cancel();
		super.onDestroy();
	}

	/**
	 * The field is set before the preferences, and broadcastError reads the field for
	 * EXTRA_STATUS, so callers must set the status before broadcasting.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		saveStatus(STATUS_PROPERTY, status);
	}

	/**
	 * success stays false unless a loader wraps the playlist, and an IOException from save resets
	 * it to false. A null playlist, or a null or empty filename, skips saving and goes straight to
	 * ERROR_SAVING.
	 */
	private void savePlaylist( Playlist toSave, String filenameToSave ) {
		boolean success = false;
		if( toSave != null && filenameToSave != null && !"".equals(filenameToSave) ) {
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( toSave );
			if (loader != null) {
				success = true;
				try {
					loader.save(this, filenameToSave);
				} catch (IOException exceptionSaving) {
					success = false;
					exceptionSaving.printStackTrace();
				}
			}
		}

		if( success ) {
			setStatus( PlaylistStatus.SAVED );
			broadcastPlaylistSaved(filenameToSave);
		} else {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filenameToSave, null );
		}
	}

	private void broadcastPlaylistSaved(String savedPlaylistName) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, savedPlaylistName);

		//Use the local broadcast manager:
		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist loadedIn, String playlistName) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_LOADED );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is also stored statically, so the id extra and any later expand or save
		// request use it.
		loadedPlaylist = loadedIn;
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

		//Use the local broadcast manager:
		localBroadcast.sendBroadcast(intent);
	}

	/*
		Can send either a filename, or playlistId, but not both.
	*/
	private void broadcastError(String filename, String playlistId) {
		// Each extra is added only when it is non-null, so receivers find only the identifier that
		// the caller passed.
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name() );
		if( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor interrupted and the file is
	 * not too old. Stale, missing and unreadable files set a matching status and return null; a
	 * cancel or interrupt returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist( String playlistName, long freshSpan ) {
		Playlist retVal = null;

		PlaylistStatus errorStatus;

		loader = new Playlist.PlaylistLoader();
		if( loader != null ) {
			try {
				// The time is taken before loading, so the age is measured from the moment of the
				// request rather than from the end of the read.
				long currentStamp = System.currentTimeMillis();
				loader.load( this, playlistName );
				if( loader.isCancelled() || loader.isInterrupted() ) {
					retVal = null;
				} else {
					long span = currentStamp - loader.timestamp;

					// Example: with freshSpan 86400000 (one day) and a file saved two days ago,
					// span is 172800000, which is greater than freshSpan, so the status becomes
					// STALE and null is returned. A timestamp in the future (span below 0) also
					// counts as stale, and a freshSpan of 0 skips the check.
					if( freshSpan > 0 && ( span < 0 || span > freshSpan ) ) {
						//The saved playlist is older than allowed:
						setStatus( PlaylistStatus.STALE );
					} else {
						retVal = loader.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded(retVal);
					}

				}
			} catch (FileNotFoundException notFound) {
				// FileNotFoundException is a subclass of IOException, so its catch has to come
				// first for NOT_FOUND to be reported instead of ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
				retVal = null;
				setStatus(errorStatus);
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				retVal = null;
				setStatus(errorStatus);
			}
		}
		return retVal;
	}
}
