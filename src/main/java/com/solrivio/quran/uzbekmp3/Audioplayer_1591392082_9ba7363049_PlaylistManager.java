/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static query helpers can read progress
 * from any context without a service instance. The loaded or expanded playlist lives in a static
 * field that the jobs hand on to one another: expand builds on it and save writes it. A cancel
 * intent is caught in onStartCommand on the main thread, which marks the running loader or
 * expander cancelled while the worker is still busy.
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

public class Audioplayer_1591392082_9ba7363049_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share the getPackagePrefix() prefix, while extras use the shorter
	 * EXTRA_PREFIX, so senders and receivers must use these constants rather than rebuild the
	 * strings.
	 */
	private static final String ACTION_LOAD	= Audioplayer_1591392082_9ba7363049_PlaylistManager.getPackagePrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = Audioplayer_1591392082_9ba7363049_PlaylistManager.getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = Audioplayer_1591392082_9ba7363049_PlaylistManager.getPackagePrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = Audioplayer_1591392082_9ba7363049_PlaylistManager.getPackagePrefix() + "action.CANCEL";
	private static final String EXTRA_PREFIX = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
		"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + 
		"MAX_AGE_MILLISECS";
	private static final String BROADCAST_PREFIX = Audioplayer_1591392082_9ba7363049_PlaylistManager.getPackagePrefix() + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCAST_PREFIX + 
		"PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + 
		"PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + 
		"PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String SHARED_PREFS_NAME = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so it is shared with every caller of getCurrentPlaylist and setCurrentPlaylist; the
	 * load and expand jobs replace it just before broadcasting, so receivers already see the new
	 * playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; broadcastError reads it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a cancel intent in onStartCommand; the load job checks it after loading and the
	 * expand job checks it before building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1591392082_9ba7363049_PlaylistManager() {
		super("Audioplayer_1591392082_9ba7363049_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any readable saved playlist is
	 * accepted whatever its timestamp.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591392082_9ba7363049_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null for a missing file, a read error or a file that is too old, each with its own
	 * status; on cancellation or interruption it also returns null but leaves the status at
	 * LOADING for onHandleIntent to settle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				if(loader.isCancelled() || loader.isInterrupted())
					return playlist;
				
				final long updateAge = (now - loader.timestamp);
				// The age check applies only when maxAgeMillisecs is positive, and a timestamp in
				// the future (negative age) also counts as stale. Example: with the 86400000 ms
				// default, a file stamped 25 hours earlier gives 90000000 > 86400000, so STALE is
				// set and null returned.
				if(maxAgeMillisecs > 0 && (updateAge < 0 || updateAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before onHandleIntent replaces currentPlaylist and
					// sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * With no stored value this returns UNKNOWN; a stored string must match a PlaylistStatus
	 * constant name, since Enum.valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			
		return status;
	}

	/**
	 * The static action and broadcast constants call this during class initialization, so it must
	 * not depend on any instance state.
	 */
	public static String getPackagePrefix() {
		return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392082_9ba7363049.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1591392082_9ba7363049_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise the status goes SAVING, then SAVED or ERROR_SAVING. The loader field
	 * now holds a save-mode loader, which is why onDestroy leaves it alone while the status is
	 * SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		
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

	/**
	 * Every status change goes through here so the field and the preference stay in step; commit()
	 * writes before returning, so a later readStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences == null)
			return;
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if(editor == null)
			return;
		
		editor.putString(key, status.name());
		editor.commit();
	}

	/**
	 * The current status name tells a receiver which failure happened; filename and playlist ID
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they work from any ContextWrapper
	 * even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast is sent from onHandleIntent, which runs only after onCreate has set
		// this.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader doing a save is not marked cancelled, so destroying the service does not flag a
		// save in progress; a pending or running expander is cancelled in either case.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24-hour default (24*60*60*1000 = 86400000 ms) applies only when the extra is
			// absent; loadIntent always sets 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			final Playlist playlist;
			if(filename != null && !"".equals(filename))
				playlist = loadPlaylist(filename, maxAgeMillisecs);
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Checked after loading, because a cancel can arrive on the main thread at any point
			// during the load; the expander is also checked because the field may still hold one
			// from an earlier expand in this instance.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if(playlist != null) {
				Intent broadcast = new Intent();

				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if(playlist != null) {
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// EXTRA_STATUS carries whatever loadPlaylist left, such as NOT_FOUND, STALE,
				// ERROR_LOADING, or LOADING after an interruption.
				Intent broadcast = new Intent();
				
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			// Expanding needs a playlist already in currentPlaylist; its ID is copied out first so
			// every later error broadcast can name it.
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist oldPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if(oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String oldPlaylistId = oldPlaylist.id;

			// Each ID must name a string array resource; the default 0 names none, and
			// Resources.getStringArray throws NotFoundException for it.
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename gives null, which passes the empty-string test, so the flag alone
			// decides, and savePlaylist then reports ERROR_SAVING for the null name.
			boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
				EXTRA_SAVE_AFTER_EXPANDING, false));
			String[] fileURIs;
			String[] trackTitles;
			String[] trackDescriptions;
			String[] trackTypes;
			Resources resources;
			
			if(cancelled) {
				// no return here: the checks below still run and report again
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				expandedPlaylist = null;
			}
			else if (oldPlaylist == null) {
				expandedPlaylist = null;
			}
			else if((resources = getResources()) == null) {
				expandedPlaylist = null;
			}
			else {
				// The expander keeps the old playlist's ID and title and copies its info, image,
				// creator and annotation, so the result carries the old metadata along with the
				// tracks from the four resource arrays.
				expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
				if(expander != null) {
					fileURIs = resources.getStringArray(filesResID);
					trackTitles = resources.getStringArray(titlesResID);
					trackDescriptions = resources.getStringArray(descriptionsResID);
					trackTypes = resources.getStringArray(trackTypesResID);
					expander.info = oldPlaylist.info;
					expander.image = oldPlaylist.image;
					expander.creator = oldPlaylist.creator;
					expander.annotation = oldPlaylist.annotation;

					expandedPlaylist = expander.addTracks(fileURIs, trackTitles, trackDescriptions, trackTypes).build();
				}
			}

			// A cancel from the main thread during build() is caught here, and the result is
			// dropped instead of being published.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			
			if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(expandedPlaylist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			
			if(expandedPlaylist != null) {
				Intent broadcast = new Intent();

				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one before the broadcast, so a later
				// save or expand works on it.
				currentPlaylist = expandedPlaylist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			
			// The save runs after the EXPANDED broadcast, so receivers hear of the new playlist
			// first and then get SAVED or an error.
			if(saveAfterExpanding)
				savePlaylist(expandedPlaylist, filename);
		}
		else if(ACTION_SAVE.equals(action)) {
			// SAVING is set before any checks so isSavingOrExpanding reports true as soon as the
			// intent is handled; the playlist saved is whatever the last load or expand left in
			// currentPlaylist.
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		}
		else if(ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
