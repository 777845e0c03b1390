/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to a
 * field and to private shared preferences, so other components can read progress through getStatus
 * without binding. A playlist that loads or expands successfully is kept in a static field shared
 * with callers and passed to AudioService. Expanding reads that static playlist, so a load, or a
 * call to setCurrentPlaylist, must come first. Cancel requests arrive on the main thread and set
 * volatile flags and loader state that the worker checks after loading or expanding.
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

public class Audioplayer_1591392122_045dbc3548_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use this longer prefix, so receivers must match these exact strings
	 * rather than rebuild them from EXTRA_PREFIX.
	 */
	private static final String PREFIX = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager.";
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.solrivio.quran.uzbekmp3.PlaylistManager.";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";

	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	/**
	 * Holds whichever loader was created last, for either a load or a save, so the cancel paths
	 * act on that most recent one.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1591392122_045dbc3548_PlaylistManager() {
		super("Audioplayer_1591392122_045dbc3548_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age, because its check
	 * passes whenever the max age is 0 or less.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audioplayer_1591392122_045dbc3548_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values are always enum names
	 * written by putStatus, so valueOf can parse them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish, while a pending or running load is cancelled; the
		// expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isRunning() || storage.isPending()) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * If the intent includes action CANCEL, then cancel the running work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with earlier work; the cancel intent is still passed to
		// super, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default max age is 24 hours, which is 86,400,000 ms;
				// createLoadIntent always passes 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after loading and takes precedence, so even a playlist
				// that did load is reported as CANCELLED_LOADING.
				if (cancelled || storage != null && storage.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// The status already set by loadPlaylist, such as STALE or NOT_FOUND, is sent
					// with the broadcast and tells receivers why nothing loaded.
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static playlist into a local variable so the whole expansion works on
				// one object, even if another thread replaces the static one.
				final Playlist currentPlaylistTemp = currentPlaylist;
				String playlistId = null;
				if (currentPlaylistTemp != null) {
					playlistId = currentPlaylistTemp.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// All four array ids must be supplied; each is passed to getStringArray, and the
				// default of 0 is not a valid resource id.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when the flag is set and the filename is not empty; a null
				// filename still gets through here and then makes savePlaylist report
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistTemp.id);
				} else if (currentPlaylistTemp != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the current one's id, title and metadata and gets
						// its tracks from four parallel string arrays.
						expander = new Playlist.PlaylistExpander(currentPlaylistTemp.id,
								currentPlaylistTemp.title);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.creator = currentPlaylistTemp.creator;
							expander.info = currentPlaylistTemp.info;
							expander.annotation = currentPlaylistTemp.annotation;
							expander.image = currentPlaylistTemp.image;
							playlist = expander.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}
				// A cancel during expansion takes precedence over a built playlist, and the status
				// becomes CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before the static field is
					// replaced and the broadcast is sent.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(i);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared static playlist; if none has been loaded or expanded yet,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Writing the persisted copy as well keeps getStatus in other components in step with this
		// service.
		putStatus("STATUS", newStatus);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.solrivio.quran.uzbekmp3.Audioplayer_1591392122_045dbc3548.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so the stored status is already updated when the
				// broadcast that follows is sent.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The playlist's age is the wall-clock time taken before loading minus the loader's timestamp;
	 * for example, with a max age of 86,400,000 and a playlist saved 2 hours earlier, the age is
	 * 7,200,000, so it is FRESH. A negative age counts as STALE unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				long elapsedTime = System.currentTimeMillis();
				storage.load(this, playlistFilename);
				if (!storage.isCancelled() && !storage.isInterrupted()) {
					long playlistAgeMillisecs = elapsedTime - storage.timestamp;
					if (maxAgeMillisecs <= 0
							|| playlistAgeMillisecs >= 0
							&& playlistAgeMillisecs <= maxAgeMillisecs) {
						playlist = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// hand the loaded playlist over to AudioService
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				// If the loader was cancelled or interrupted, this returns null and leaves the
				// status as it was.
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A missing playlist or filename is reported as ERROR_SAVING without touching storage.
		if (playlist == null || playlistFilename == null
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Storage is replaced with the saving loader; while the status is SAVING, onDestroy leaves
		// it running.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell load, expand, save and cancel failures apart; the
		// filename and id are added only when known.
		i.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			i.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String playlistFilename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(String playlistFilename,
			Playlist playlist) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is replaced here, and only here, after a successful load.
		currentPlaylist = playlist;
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcaster.sendBroadcast(i);
	}

}
