/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus that is both
 * held in a field and written to shared preferences, so readStatus and the is* helpers can query
 * it from any context. Loading goes through loadPlaylist. Expansion builds a new playlist from
 * string-array resources, using the static currentPlaylist as the template. Saving writes a
 * playlist through a PlaylistLoader. Cancellation arrives through onStartCommand, which runs on
 * the main thread, and reaches the worker through the volatile cancelled flag, fileLoader and
 * expander.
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

public class Audioplayer_1591392189_22c0fd1ac2_PlaylistManager extends IntentService {
	/**
	 * The trailing dot matters: readStatus and persistStatus name their preferences file after
	 * this prefix with its last character removed.
	 */
	private static final String ACTION_PREFIX = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392189_22c0fd1ac2.PlaylistManager."; 

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}												

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String INTENT_EXTRA_PREFIX = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.";
	private static final String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
	private static final String INTENT_EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String INTENT_EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Package-private so other classes can set the age limit. onHandleIntent falls back to 24
	 * hours when the extra is absent.
	 */
	static final String INTENT_EXTRA_MAX_AGE_MS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * The fields marked volatile are written on the worker thread and read or changed on the main
	 * thread by onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	/**
	 * Static, so it is shared by every instance of the service and by callers using
	 * getCurrentPlaylist and setCurrentPlaylist. broadcastLoaded and broadcastExpanded replace it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1591392189_22c0fd1ac2_PlaylistManager() {
		super("Audioplayer_1591392189_22c0fd1ac2_PlaylistManager");
	}

	/**
	 * Sets the maximum age to 0, which loadPlaylist treats as "accept a file of any age", so the
	 * 24-hour default never applies to intents built here.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Audioplayer_1591392189_22c0fd1ac2_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or interrupted, when the file is stale, not found,
	 * or fails with an IOException; the status is set in each case except cancel. Example: with a
	 * maximum age of 86,400,000 ms and a file timestamp 90,000,000 ms before now, the file is
	 * STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		Playlist rv = null;

		fileLoader = new Playlist.PlaylistLoader();

		if (fileLoader != null)
			try {

				// Now is read before the load starts, so time spent loading does not count toward
				// the file's age.
				long currMilliSecs = System.currentTimeMillis();

				fileLoader.load(this, filename);

				if (!fileLoader.isCancelled() && !fileLoader.isInterrupted()) {

					long ageOfFileInMsecs = currMilliSecs - fileLoader.timestamp;

					// A non-positive maximum age accepts a file of any age
					if (maxAgeMilliSecs > 0
							&& (ageOfFileInMsecs < 0 || ageOfFileInMsecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						rv = fileLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before the broadcast; currentPlaylist is only set
						// later, in broadcastLoaded.
						AudioService.onPlaylistLoaded(rv);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return rv;
	}

	/**
	 * Reads the same preferences file that persistStatus writes. It yields UNKNOWN when no status
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;

		SharedPreferences pSettings = ctx.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				MODE_PRIVATE);

		if (pSettings != null && pSettings.contains(PREF_STATUS))
			rv = PlaylistStatus.valueOf(pSettings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));

		return rv;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expand may be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader that is saving is left alone, so a write in progress is not marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && fileLoader != null
				&& (fileLoader.isPending() || fileLoader.isRunning()))
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Persisted before the filename is checked, so readers see LOADING even if the
				// request then fails.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(INTENT_EXTRA_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra(
						INTENT_EXTRA_MAX_AGE_MS, 24L * 60L * 60L * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

				// Checked after the load, so a playlist that loaded successfully is still
				// discarded. In that case CANCELLED_LOADING replaces FRESH.
				if (cancelled
						|| (fileLoader != null && fileLoader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					broadcastLoaded(filename, playlist);
				} else {
					broadcastNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a local copy of the static field, so a concurrent setCurrentPlaylist
				// cannot swap the template mid-expand.
				final Playlist tplPlaylist = currentPlaylist;

				if (tplPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = tplPlaylist.id;

				// Resource ids that are absent from the intent read as 0.
				int filenamesResId = intent.getIntExtra(
						INTENT_EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID,
						0);
				int descriptionsResId = intent.getIntExtra(
						INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(INTENT_EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						!"".equals(filename)
						&& intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING,
								false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tplPlaylist.id);
				} else if (tplPlaylist != null) {

					Resources res = getResources();
					if (res != null) {

						expander = new Playlist.PlaylistExpander(tplPlaylist.id,
								tplPlaylist.title);

						if (expander != null) {

							String[] filenames = res
									.getStringArray(filenamesResId);

							String[] titles = res.getStringArray(titlesResId);

							String[] descriptions = res
									.getStringArray(descriptionsResId);

							String[] trackTypes = res
									.getStringArray(trackTypesResId);

							// The expanded playlist inherits the template's metadata; only the
							// tracks come from resources.
							expander.annotation = tplPlaylist.annotation;
							expander.info = tplPlaylist.info;
							expander.creator = tplPlaylist.creator;
							expander.image = tplPlaylist.image;
							playlist = expander.addTracks(filenames, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation takes precedence over a playlist that was already built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// The service is told of the expanded playlist, which broadcastExpanded also
					// stores as current.
					AudioService.onPlaylistExpanded(playlist);

					broadcastExpanded(playlist);

					// The save runs in the same worker call, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current at the moment the intent is handled.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(INTENT_EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a new PlaylistLoader, which replaces fileLoader. The SAVING status set
	 * beforehand is what keeps onDestroy from cancelling that loader.
	 */
	private void savePlaylist(Playlist tplPlaylist, String filename) {
		if (tplPlaylist == null || filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		fileLoader = new Playlist.PlaylistLoader(tplPlaylist);
		if (fileLoader == null)
			return;
		try {
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Updates the field and persists the status synchronously, before the broadcast that usually
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	/**
	 * currentPlaylist is assigned before sending, so receivers that call getCurrentPlaylist
	 * already see the new playlist.
	 */
	private void broadcastLoaded(final String filename,
			Playlist playlist) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		localIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		localIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
		if (filename != null) localIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		if (playlistId != null) localIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Also carries the status, which tells STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private void broadcastNotLoaded(final String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(INTENT_EXTRA_STATUS,this.status.name());
		localIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Like broadcastLoaded, it stores the playlist as current before sending.
	 */
	private void broadcastExpanded(Playlist playlist) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist; 
		localIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Cancellation is handled here because IntentService runs onHandleIntent sequentially; a
	 * CANCEL intent would otherwise wait behind the running load. The flag is never reset, so any
	 * later load or expand handled by this instance reports cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null)
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so the stored status is up to date when this returns.
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
}
