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
 * IntentService that runs load, save and expand requests one at a time on its worker thread and
 * reports each outcome through local broadcasts. Its status is also written to shared preferences
 * so other components can read it without binding.
 */
public class Audioplayer_1591392152_7ca73144b7_PlaylistManager extends IntentService {

	static final String PREFIX = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.solrivio.quran.uzbekmp3.PlaylistManager.";
	private static final String PREFS_NAME = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager";
	private static final String ACTION_LOAD = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392152_7ca73144b7.PlaylistManager.action.CANCEL";

	/* Intent extras for actions */
	/** The name of the file containing the playlist */
	public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** The maximum age (milliseconds) of the playlist file, requested by
	 * the caller to ACTION_LOAD. If the file that would be loaded from
	 * FILENAME is older than this, the file is not loaded and this function
	 * broadcasts a PLAYLIST_NOT_LOADED message indicating that the file is stale. */
	public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** The ID of the playlist a broadcast refers to. */
	public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/** The resource ID of the R.array of files to expand. */
	public static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/** The resource ID of the R.array of titles to expand. */
	public static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/** The resource ID of the R.array of descriptions to expand. */
	public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/** The resource ID of the R.array of track types to expand. */
	public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** Intent extras to broadcasts */
	public static final String STATUS = EXTRA_PREFIX + "extra.STATUS";

	/* Broadcast actions sent to the caller */
	public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Kept in memory so broadcastError and broadcastPlaylistNotLoaded can report the latest
	 * status; setStatus also writes it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader = null;

	private volatile Playlist.PlaylistExpander expander = null;

	private LocalBroadcastManager broadcastManager;

	/** The playlist currently loaded into memory. */
	private static Playlist currentPlaylist;

	/** Whether the user has ordered the service to cancel something it's 
	 * doing. Once this is set to true it stays this way. */
	private volatile boolean cancelled;

	/** Creates an intent that would cause a playlist file with the given
	 * filename to be loaded. The intent sets a max age of 0, so if
	 * the file exists it's used no matter how old it is. To specify a 
	 * max age, start with createLoadIntent() and then add the max age using
	 * intent.putExtra(MAX_AGE_MILLISECS, milliseconds);
	 * @param context the context of the app
	 * @param filename the name of the file from which to load the playlist
	 * @return an intent suitable for passing to startService()
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591392152_7ca73144b7_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, since that check only runs
		// when maxAge is greater than 0.
		intent.putExtra(MAX_AGE_MILLISECS, 0l);
		return intent;

	}

	/**
	 * Runs on the worker thread, so a cancel arriving through onStartCommand can set the flags
	 * while this method is still working.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		final String action = intent.getAction();
		Playlist playlist;
		String filename;

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra(FILENAME);
			// One day unless the caller gives a max age
			long ma = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
			// An empty or missing filename fails right away with ERROR_LOADING, and the error
			// broadcast carries no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, ma);

			// Checked after loading because the cancel flags can be set from another thread while
			// the load is in progress. Cancelling takes precedence over reporting a loaded or
			// missing playlist.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result covers stale, not found, IO error and loader failure. Receivers tell
			// these apart by the STATUS extra.
			if (playlist == null) {
				broadcastPlaylistNotLoaded(filename);
				return;
			}
			broadcastPlaylistLoaded(playlist, filename);

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			filename = intent.getStringExtra(FILENAME);
			// The save reads the static current playlist. A missing playlist or filename makes
			// savePlaylist report ERROR_SAVING.
			savePlaylist(Audioplayer_1591392152_7ca73144b7_PlaylistManager.currentPlaylist, filename);

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist sourcePlaylist = Audioplayer_1591392152_7ca73144b7_PlaylistManager.currentPlaylist;
			if (sourcePlaylist != null) {
				String playlistID = sourcePlaylist.id;

				// A resource ID of 0 is passed straight to getStringArray, so callers must supply
				// all four arrays.
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(FILENAME);
				// A missing filename still allows save to be true, but savePlaylist then rejects
				// the null name with ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.creator = sourcePlaylist.creator;
							playlistExpander.info = sourcePlaylist.info;
							playlistExpander.annotation = sourcePlaylist.annotation;
							playlistExpander.image = sourcePlaylist.image;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

						}
					}
				}

				// The expander can be cancelled from onStartCommand or onDestroy while addTracks
				// is running, so this is checked before reporting success.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (expandedPlaylist != null) {

					// The ordering matters here. AudioService is told about the expanded
					// playlist before broadcastPlaylistExpanded makes it current.
					setStatus(PlaylistStatus.EXPANDED);

					// Tell AudioService about the expanded playlist
					AudioService.onPlaylistExpanded(expandedPlaylist);

					broadcastPlaylistExpanded(expandedPlaylist);

					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}	else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Reads the status that setStatus persisted. It returns UNKNOWN when no status has been stored
	 * yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		final String KEY = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(KEY)) {
			status = PlaylistStatus.valueOf(pref.getString(KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// Expanding counts as loading here, and isSaving counts it as saving too, because an
		// expand may end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file cannot be read; the
	 * status records which one happened. As an example, with maxAge 86400000 a file stamped
	 * 90000000 ms before now counts as stale. A timestamp in the future also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				// Time is taken before loading, so a slow load does not count towards the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isInterrupted()) {
					return playlist;
				}
				long lastLoaded = now - loader.timestamp;
				if ((maxAge > 0) && (lastLoaded < 0 || lastLoaded > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}

		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The field is replaced so that onDestroy and a cancel request act on the save in
		// progress.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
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


	private void setStatus(PlaylistStatus s) {
		status = s;
		storeStatus("STATUS", s);
	}

	private void storeStatus(String key, PlaylistStatus status) {

		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, status.name());
				// commit is synchronous, so getStatus in another component sees the new value as
				// soon as setStatus returns.
				prefEditor.commit();
			}
		}

	}

	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null)
			return;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Keep the playlist around
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(FILENAME, filename);
		broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS, status.name());
		broadcastIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);

	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null)
			return;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Keep the playlist around
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public Audioplayer_1591392152_7ca73144b7_PlaylistManager() {
		super("Audioplayer_1591392152_7ca73144b7_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// If there's a thread loading or saving a playlist, tell it to cancel
		// If we're in the middle of saving a playlist, though, let it finish
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// If there's a thread expanding a playlist, tell it to cancel
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@SuppressWarnings("javadoc")
	@Override
	/** Orders the service to cancel a load or save. */
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null)
			return super.onStartCommand(intent, flags, startId);

		final String action = intent.getAction();

		if (ACTION_CANCEL.equals(action)) {
			// This flag is never reset, so once set, every later load and expand on this instance
			// reports as cancelled.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// If there's a thread expanding a playlist, tell it to cancel
			if (expander != null) {
				expander.cancel();
			}

			// Cancelling happens here, on the main thread, because onHandleIntent only runs after
			// the current request finishes.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
