/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * handing the result between actions through the static currentPlaylist. Each step records a
 * PlaylistStatus in a volatile field and in a private SharedPreferences file, so the static
 * helpers can answer from any ContextWrapper without reaching the running service. Outcomes go out
 * as local broadcasts carrying the filename, the playlist id or the status name. CANCEL is caught
 * in onStartCommand, which sets flags and cancels the active loader or expander; onHandleIntent
 * checks those flags after each long step.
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
 * Background service that loads, expands and saves playlists.
 *
 * Callers interact with this class by sending LOAD, EXPAND, SAVE or
 * CANCEL intents. Results are reported through local broadcasts.
 *
 * The most recent status is kept in SharedPreferences so the
 * state can be queried without directly contacting the service.
 */
public class Audioplayer_1591392106_31b2c2cb3b_PlaylistManager extends IntentService {

	// Error processing
	private volatile PlaylistStatus   status; // Most recent known state of the playlist

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * replaces it; LOAD and SAVE both reuse this one field.
	 */
	private volatile Playlist.PlaylistLoader   playlistLoader;
	/**
	 * Set only by EXPAND and kept afterwards, so a later LOAD's cancellation check also sees
	 * whether that earlier expander was cancelled.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	// Sends the results of the operations as local broadcasts.
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by CANCEL and never cleared in this class, so once set, every later LOAD or EXPAND
	 * handled by this instance ends in its cancelled branch.
	 */
	private volatile boolean cancelled;

	// Local copy of the most recently loaded (or expanded) playlist.
	// Used to pass data between LOAD, EXPAND and SAVE operations.
	// May be null (meaning there is no playlist)!
	private static Playlist currentPlaylist;

	/**
	 * The super argument names the worker thread; the in-memory status starts UNKNOWN while the
	 * preferences file keeps the last written value until setStatus runs.
	 */
	public Audioplayer_1591392106_31b2c2cb3b_PlaylistManager() {
		super("Audioplayer_1591392106_31b2c2cb3b_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The explicit 0 max age means the one-day default in onHandleIntent applies only to LOAD
	 * intents built without this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1591392106_31b2c2cb3b_PlaylistManager.class);
		// grabbed by LOAD
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Every action and broadcast string starts with this prefix, so receivers can build matching
	 * filters from it.
	 */
	public static String getActionPrefix() {
		return PlaylistManager_actionprefix;
	}

	/**
	 * Actions are compared with equals in onHandleIntent and onStartCommand, so senders must use
	 * these exact strings.
	 */
	private static final String   PlaylistManager_actionprefix = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b" + ".PlaylistManager.";
	private static final String   ACTION_LOAD                  = PlaylistManager_actionprefix + "action.LOAD";
	private static final String   ACTION_EXPAND                = PlaylistManager_actionprefix + "action.EXPAND";
	private static final String   ACTION_CANCEL                = PlaylistManager_actionprefix + "action.CANCEL";
	private static final String   ACTION_SAVE                  = PlaylistManager_actionprefix + "action.SAVE";

	private static final String    BROADCAST_PREFIX            = PlaylistManager_actionprefix + "broadcast.";
	private static final String    BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String    BROADCAST_PLAYLIST_LOADED   = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String    BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String    BROADCAST_PLAYLIST_SAVED    = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String    BROADCAST_ERROR             = BROADCAST_PREFIX + "ERROR";
	/**
	 * Both the service and readStatus open this file by name, which is how the status crosses
	 * component boundaries.
	 */
	private static final String    PREFS_FILENAME              = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392106_31b2c2cb3b.PlaylistManager";
	private static final String    PREFS_STATUS_KEY            = "STATUS";

	/**
	 * Extra keys use a different prefix from actions and broadcasts; senders and receivers must
	 * use these constants exactly.
	 */
	private static final String    EXTRA_PREFIX                = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.";
	private static final String    EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String    EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String    EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String    EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String    EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
	private static final String    EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
	private static final String    EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String    EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String    EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/*
	 * SHARED METHODS
	 */

	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives each service instance, which IntentService stops once
		// its queue is empty.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * LOAD METHODS
	 */

	private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
		// Returns null for cancelled, interrupted, stale, missing or unreadable files; the status
		// that was set tells them apart, except that a cancel or interrupt leaves it unchanged.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null == playlistLoader)
			return playlist;
		try {
			// The time is taken before loading, so age counts from the request. Example: timestamp
			// one hour old with max age 86,400,000 gives age 3,600,000, which passes.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.isInterrupted())
				return playlist;
			// A negative age, from a timestamp later than now, also counts as stale, but only when
			// a positive max age is given.
			long age = now - playlistLoader.timestamp;
			if (maxAgeMilliSec > 0 &&
					(age < 0 || age > maxAgeMilliSec)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent stores it in
			// currentPlaylist and broadcasts.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/*
	 * SAVE STATE
	 */

	private void setStatus(PlaylistStatus newStatus) {
		// The field and the preferences change together, so broadcastError and readStatus report
		// the same value.
		status = newStatus;
		saveStatus(PREFS_STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (null == prefs)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (null == editor)
			return;
		editor.putString(key, status.name());
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// value.
		editor.commit();
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (null == prefs)
			return status;
		// A missing key yields UNKNOWN without parsing anything.
		if (!prefs.contains(PREFS_STATUS_KEY))
			return status;
		String statusName = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
		status = PlaylistStatus.valueOf(statusName);
		return status;
	}

	/*
	 * SAVE METHODS
	 */

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast, before any loader is created.
		if (null == playlist || null == filename ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The saving loader replaces playlistLoader; while status is SAVING, onDestroy does not
		// mark it cancelled.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (null == playlistLoader)
			return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/*
	 * EXPAND METHODS
	 */

	static boolean isExpanding(ContextWrapper wrapper) {
		// Reads the persisted status, so the answer reflects the last setStatus even when no
		// service instance is alive.
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.EXPANDING)
			return true;

		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING)
			return true;

		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING)
			return true;

		return false;
	}

	/*
	 * BROADCAST METHODS
	 */

	private void broadcastPlaylistSaved(String filename) {
		// Only the filename travels with this broadcast; the saved playlist itself stays in
		// currentPlaylist.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so callers must call setStatus before this; every
		// caller here does.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != id)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	/*
	 * ANDROID LIFECYCLE METHODS
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before onStartCommand and onHandleIntent, so the broadcast methods can
		// rely on this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only outside SAVING, so a save in progress is left to
		// finish; a running or pending expander is always cancelled.
		if (PlaylistStatus.SAVING != status && 
				null != playlistLoader &&
				(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (null != playlistExpander &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so a bad request moves from
			// LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, used only when the extra is absent.
			long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
			// This check runs after loading, so a CANCEL that arrives during the load still turns
			// the result into CANCELLED_LOADING.
			if (cancelled ||
					(null != playlistLoader &&
					 playlistLoader.isCancelled()) ||
					(null != playlistExpander &&
					 playlistExpander.isCancelled())
				) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (null != playlist) {
				currentPlaylist = playlist;
				if (null != playlist) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				// The status name shows why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
				// if the loader was interrupted.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			int filesResId = 0;
			int descriptionsResId = 0;
			int titlesResId = 0;
			int trackTypesResId = 0;
			boolean saveAfterExpansion = false;
			Resources res = null;
			Playlist newPlaylist = null;
			String filename = "";
			// EXPAND needs a playlist already in currentPlaylist; with none, it fails at once with
			// ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist curPlaylist = currentPlaylist;
			if (null == curPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = curPlaylist.id;
			// Each id defaults to 0, which getStringArray rejects with
			// Resources.NotFoundException, so callers must supply all four.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// An empty filename turns off save-after-expansion; a null filename does not, and
			// savePlaylist then reports ERROR_SAVING.
			filename = intent.getStringExtra(EXTRA_FILENAME);
			saveAfterExpansion = "".equals(filename)
				? false
				: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);

			// Nulling curPlaylist skips the expansion block, so newPlaylist stays null and the
			// request ends in one of the branches below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				curPlaylist = null;
			}
			if (null != curPlaylist &&
					(res = getResources()) != null) {
				// attempt to expand
				playlistExpander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
				if (null != playlistExpander) {
					String[] files        = res.getStringArray(filesResId);
					String[] titles       = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] types        = res.getStringArray(trackTypesResId);
					// The arrays hold every track, so the playlist is rebuilt from them; only the
					// current playlist's details are carried over.
					playlistExpander.creator = curPlaylist.creator;
					playlistExpander.info = curPlaylist.info;
					playlistExpander.annotation = curPlaylist.annotation;
					playlistExpander.image = curPlaylist.image;
					newPlaylist = playlistExpander.addTracks(files, titles, descriptions, types).build();
				}
			}
			// The cancel check comes after the build, so a CANCEL that arrives during expansion
			// discards the new playlist.
			if (null != playlistExpander && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (null != newPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before it replaces currentPlaylist and
				// before the broadcast goes out.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (null != newPlaylist) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				// Saving happens after the EXPANDED broadcast, so listeners see the expansion
				// before SAVED or an error arrives.
				if (saveAfterExpansion) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is stored before savePlaylist runs, so onDestroy leaves the loader alone for
			// the whole write.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	/*
	 * CANCEL is handled here rather than in onHandleIntent(),
	 * so that it takes effect while an earlier intent is
	 * still being processed on the worker thread.
	 */

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// This runs on the main thread before the intent is queued, so it reaches a loader or
		// expander that is busy on the worker.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != playlistLoader)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (null != playlistExpander)
				playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued by super, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand( intent, flags, startId );
	}

}
