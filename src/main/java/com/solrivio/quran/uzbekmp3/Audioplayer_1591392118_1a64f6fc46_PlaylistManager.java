/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a playlist file and
 * keeps the result as the shared current playlist. An expand intent builds a larger playlist from
 * four string-array resources on top of the current one. A save intent writes a playlist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static status helpers can report progress to other components. Results go
 * out as local broadcasts carrying the status name, file name or playlist id, and a cancel intent
 * is acted on in onStartCommand, outside the worker queue.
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

public class Audioplayer_1591392118_1a64f6fc46_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead,
	 * and onHandleIntent ignores it.
	 */
	private static final String ACTION_LOAD = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392118_1a64f6fc46.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392118_1a64f6fc46.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392118_1a64f6fc46.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392118_1a64f6fc46.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392118_1a64f6fc46.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392118_1a64f6fc46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392118_1a64f6fc46.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392118_1a64f6fc46.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392118_1a64f6fc46.PlaylistManager.broadcast.ERROR";

	/**
	 * These extra keys use the "com.solrivio.quran.uzbekmp3.PlaylistManager." prefix, not the
	 * longer string that getPrefix returns.
	 */
	private static final String EXTRA_FILENAME = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference key under which the status enum name is stored.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it before
	 * its broadcast is sent.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last setStatus call; sendError and the not-loaded broadcast read it to report
	 * which failure happened.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel an expansion that is still
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	public Audioplayer_1591392118_1a64f6fc46_PlaylistManager() {
		super("Audioplayer_1591392118_1a64f6fc46_PlaylistManager");
		// Only the in-memory value starts as UNKNOWN; the preference is not written until the
		// first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status moves from SAVING to SAVED with a saved broadcast, or to ERROR_SAVING
	 * on IOException. The new loader is stored in the field, but onDestroy skips cancelling it
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * Passes 0 as the max age, which loadPlaylist treats as no age limit; a load intent without
	 * this extra would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent service = new Intent(ACTION_LOAD, null, context, Audioplayer_1591392118_1a64f6fc46_PlaylistManager.class);
		service.putExtra(EXTRA_FILENAME, filename);
		service.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return service;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getPrefix() {
		return "com.solrivio.quran.uzbekmp3.Audioplayer_1591392118_1a64f6fc46.PlaylistManager.";
	}

	/**
	 * These helpers read the persisted status, so they work from any component without a service
	 * instance and reflect the last status written.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The time is taken before load(), so the age is measured against when loading began. For
	 * example, with maxAge 86400000 and a timestamp 1000 ms old, age is 1000 and the playlist is
	 * FRESH. A timestamp in the future gives a negative age, which counts as STALE unless maxAge
	 * is 0 or less. Returns null for a stale, missing, unreadable or cancelled file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or interrupted load sets no status here and returns null;
				// onHandleIntent then sees the cancellation.
				if (!loader.isCancelled() && !loader.isInterrupted()) {
					long age = now - loader.timestamp;
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A missing key yields UNKNOWN; a stored name that matches no enum constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus statusPref = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392118_1a64f6fc46.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			statusPref = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusPref;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so the new status is stored before the next step or broadcast
	 * runs.
	 */
	private void saveStatusPref(String pref, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.solrivio.quran.uzbekmp3.Audioplayer_1591392118_1a64f6fc46.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(pref, value.name());
				ed.commit();
			}
		}
	}

	/**
	 * The status name lets receivers tell the kind of failure apart; filename and playlistId are
	 * added only when non-null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every status change goes through here so the field and the persisted preference stay the
	 * same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set in onCreate, which runs before any onHandleIntent, so the send helpers always have a
		// manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while saving, so a write in progress is not flagged as cancelled;
		// running or pending loads and expansions are cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 86400000 ms, one day.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// LOADING is written first so status readers see the request at once, and is then
			// overwritten with the error.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
			// Also checks an expander left from an earlier expand intent, so a cancelled expansion
			// causes this load to report CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
				return;
			}
			// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (loadedPlaylist == null) {
				Intent bintent = new Intent();
				bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bintent.addCategory(Intent.CATEGORY_DEFAULT);
				bintent.putExtra(EXTRA_STATUS, this.status.name());
				bintent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(bintent);
			} else {
				if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending so receivers calling getCurrentPlaylist already see
					// the new playlist.
					currentPlaylist = loadedPlaylist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					this.broadcastManager.sendBroadcast(loadedIntent);
				}
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion works on the shared current playlist; with none loaded it falls through to
			// ERROR_EXPANDING with no id.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand != null) {
				String playlistId = playlistToExpand.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving follows only when the filename is not empty and the extra is true; a null
				// filename can still pass this check, and savePlaylist then ends in ERROR_SAVING.
				boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistToExpand.id);
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander starts from the current playlist's id and title, then takes
						// its creator, info and annotation before the resource tracks are added.
						this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
						if (this.expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descrResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.id = playlistToExpand.id;
							this.expander.creator = playlistToExpand.creator;
							this.expander.info = playlistToExpand.info;
							this.expander.annotation = playlistToExpand.annotation;
							expandedPlaylist = this.expander.
									addTracks(files, titles, descriptions, trackTypes).
									build();
						}
					}
				}
				// Checked after build() because onStartCommand can cancel the expander while it
				// runs.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				}
				// On success the order is: EXPANDED status, AudioService notified, current
				// playlist replaced, broadcast sent, then the optional save, which leaves SAVED or
				// ERROR_SAVING.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(expandedIntent);
					}
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}
				// Reached when resources were null or build() returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendError(null, null);
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current at this moment, which may be an expanded one.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker thread, which
		// lets a cancel reach running work. The cancel intent is still passed to super and queued,
		// where onHandleIntent ignores it, and stopSelf leads to onDestroy, which cancels again.
		if (intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
