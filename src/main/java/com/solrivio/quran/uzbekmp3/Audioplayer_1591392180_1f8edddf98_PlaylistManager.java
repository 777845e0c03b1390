/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so the static helpers such as
 * isLoading can read it from any context. Results go out as local broadcasts that carry the
 * status, file name or playlist id. A loaded or expanded playlist also becomes the static current
 * playlist, which later expand and save requests work on. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the running loader or expander through volatile
 * fields.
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
import java.util.concurrent.TimeUnit;

public class Audioplayer_1591392180_1f8edddf98_PlaylistManager extends IntentService {
	private static final String PACKAGE = "com.solrivio.quran.uzbekmp3.Audioplayer_1591392180_1f8edddf98";
	private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String EXTRA_PREFIX = "com.solrivio.quran.uzbekmp3.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PREFIX = PACKAGE + ".PlaylistManager.broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PREFS_KEY = PACKAGE + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager lo = null;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy read or write them on
	 * the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance and is read by expand and save
	 * requests that come later.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audioplayer_1591392180_1f8edddf98_PlaylistManager() {
		super("Audioplayer_1591392180_1f8edddf98_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1591392180_1f8edddf98_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept a cached playlist of any age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static boolean isExpanding(final ContextWrapper ctxt) { return readStatus(ctxt) == PlaylistStatus.EXPANDING; }
	static boolean isLoading(final ContextWrapper ctxt) {
		final PlaylistStatus status = readStatus(ctxt);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING also counts as saving, because an expand request may end with a save.
	 */
	static boolean isSaving(final ContextWrapper ctxt) {
		final PlaylistStatus status = readStatus(ctxt);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	static PlaylistStatus readStatus(final ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctxt.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		// Stored values come only from saveStatus, which writes enum constant names, so valueOf
		// gets a name it knows.
		if (prefs != null && prefs.contains(PREF_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	@Override public void onCreate() {
		super.onCreate();
		lo = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// An active save is left to finish
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	@Override public int onStartCommand(final Intent i, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can
		// reach work that onHandleIntent is still doing on the worker thread.
		if ((i != null) && ACTION_CANCEL.equals(i.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			this.stopSelf();
		}
		return super.onStartCommand(i, flags, startId);
	}

	@Override protected void onHandleIntent(final Intent i) {
		if (i != null) {
			final String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = i.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always supplies 0.
				final long maxAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				if ((fileName != null) && !"".equals(fileName)) {
					Playlist result = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading before the cancel is still reported as cancelled, even though
					// loadPlaylist may already have passed it to AudioService.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (result != null) broadcastLoaded(result, fileName);
					else broadcastNotLoaded(fileName);
				}
				else {
					// A null or empty file name never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist curr = getCurrentPlaylist();
				String currentPlaylistId = null;
				if (curr != null) {
					currentPlaylistId = curr.id;
					// A missing resource-id extra is read as 0.
					final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAsFileName = i.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns the save off whatever the flag says; a null name
					// passes this check and is then rejected by savePlaylist.
					boolean saveAfterExpanding = !"".equals(saveAsFileName) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					// A cancel that arrived before the expansion starts skips expandPlaylist,
					// leaving result null.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curr.id);
					}
					else if (curr != null) result = expandPlaylist(curr, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					// This check comes before the result check, so a playlist built after the
					// expander was cancelled is thrown away.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService and listeners receive the expanded result.
						AudioService.onPlaylistExpanded(result);
						broadcastExpanded(result);
						// The save runs only after the expanded broadcast, and it replaces the
						// EXPANDED status with SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(result, saveAsFileName);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					// With no current playlist there is no id, so the error broadcast carries
					// neither a file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String saveAsFileName = i.getStringExtra(EXTRA_FILENAME);
				Playlist curr = getCurrentPlaylist();
				// Saves whatever the static current playlist is; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(curr, saveAsFileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * A new loader is stored in the field each time, so that a cancel can reach it. If the cached
	 * data is too old, the status becomes STALE and null is returned. For example, with a max age
	 * of 86,400,000 ms and a timestamp 172,800,000 ms old, useCache is false, and onHandleIntent
	 * then broadcasts not-loaded with status STALE.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the computed age.
				long millis0 = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isInterrupted()) {
					long age = millis0 - loader.timestamp;
					// A max age of zero or less accepts any age. Otherwise a negative age, meaning
					// a timestamp ahead of millis0, fails the test.
					boolean useCache = (maxAgeMillisecs <= 0) ||
										(age >= 0) && (age <= maxAgeMillisecs);

					if (!useCache) setStatus(PlaylistStatus.STALE);
					else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Builds a new playlist that keeps the source playlist's id and title. It copies the
	 * annotation, info, creator and image from the source, and takes its tracks from four
	 * string-array resources passed together to addTracks. The expander is kept in a field so that
	 * a cancel or onDestroy can stop it.
	 */
	private Playlist expandPlaylist(final Playlist playlist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist result = null;
		Resources res = this.getResources();
		if (res != null) {
			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			if (expander != null) {
				String[] uris = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] types = res.getStringArray(trackTypesResId);
				expander.annotation = playlist.annotation;
				expander.info = playlist.info;
				expander.creator = playlist.creator;
				expander.image = playlist.image;
				result = expander.addTracks(uris, titles, descriptions, types).build();
			}
		}
		return result;
	}
	
	/**
	 * Wraps the playlist in a new loader and stores it in the loader field, where onDestroy's
	 * SAVING check leaves it running. A null playlist, a null or empty file name, or an
	 * IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String saveAsFileName) {
		boolean success = false;
		if ((playlist != null) && (saveAsFileName != null) && !"".equals(saveAsFileName)) {
			// Set again here because the expand path calls this method directly, without going
			// through the SAVE action.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, saveAsFileName);
					setStatus(PlaylistStatus.SAVED);
					success = true;
				}
				catch (IOException e) { e.printStackTrace(); }
			}
		}
		if (success) broadcastSaved(saveAsFileName);
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAsFileName, null);
		}
	}
	
	/**
	 * The field feeds the broadcasts, and the preference feeds readStatus in other components.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastError(final String fileName, final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so every caller sets the status before it broadcasts an
		// error.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) i.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		lo.sendBroadcast(i);
	}
	
	private void broadcastLoaded(final Playlist result, final String fileName) {
		if (result != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// A successful load both stores the playlist as the current one and announces it.
			currentPlaylist = result;
			i.putExtra(EXTRA_FILENAME, fileName);
			i.putExtra(EXTRA_PLAYLIST_ID, result.id);
			lo.sendBroadcast(i);
		}
	}

	private void broadcastNotLoaded(final String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, fileName);
		lo.sendBroadcast(i);
	}

	private void broadcastExpanded(final Playlist result) {
		if (result != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = result;
			i.putExtra(EXTRA_PLAYLIST_ID, result.id);
			lo.sendBroadcast(i);
		}
	}
	
	private void broadcastSaved(final String saveAsFileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, saveAsFileName);
		lo.sendBroadcast(i);
	}
	
	/**
	 * Both the action names and the broadcast names begin with this prefix, for example
	 * ACTION_LOAD and BROADCAST_ERROR; the extra names use a different prefix.
	 */
	public static String getActionPrefix() { return PACKAGE + ".PlaylistManager."; }

	private void saveStatus(final String key, final PlaylistStatus psVal) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString(key, psVal.name());
				// commit writes synchronously on the calling thread, so the new status is stored
				// before the next step runs.
				prefsEd.commit();
			}
		}
	}
}
