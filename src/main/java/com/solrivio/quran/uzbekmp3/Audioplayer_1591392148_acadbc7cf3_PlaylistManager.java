/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, and reports each
 * outcome both as a local broadcast and as a status stored in shared preferences. onHandleIntent
 * picks a branch by action, and each branch calls setStatus before it broadcasts, so the status
 * name carried in a broadcast is always the latest one. The static currentPlaylist passes
 * playlists between requests: successful load and expand broadcasts set it, while expand and save
 * read it, so one of those broadcasts (or setCurrentPlaylist) must come first. Cancel intents are
 * handled on the main thread in onStartCommand, which sets volatile fields that the worker checks.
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

public class Audioplayer_1591392148_acadbc7cf3_PlaylistManager extends IntentService {
	private static final String APP_PACKAGE = "com.solrivio.quran.uzbekmp3";
	/**
	 * Action names and the preferences file use this longer prefix, but extras use EXTRA_PACKAGE,
	 * so receivers must match both prefixes.
	 */
	private static final String PACKAGE = "com.solrivio.quran.uzbekmp3." + "Audioplayer_1591392148_acadbc7cf3" + ".PlaylistManager";
	// Intent extras use the shorter prefix without the generated class part
	private static final String EXTRA_PACKAGE = APP_PACKAGE + ".PlaylistManager";
	/**
	 * Naming the file after PACKAGE means the static readStatus and the instance saveStatus open
	 * the same preferences.
	 */
	private static final String SHARED_PREFERENCES = PACKAGE;
	private static final String PREF_STATUS = "STATUS";
	private static final String STATUS = EXTRA_PACKAGE + ".extra.STATUS";
	private static final String LOAD_FILENAME = EXTRA_PACKAGE + ".extra.FILENAME";
	private static final String PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
	private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	private static final String LOAD_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
	private static final String FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
	private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
	/**
	 * Static, so it outlives each service instance and is visible to other components through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are written on the worker thread and read or changed by onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1591392148_acadbc7cf3_PlaylistManager() {
		// Used to name the worker
		// thread, important only for debugging.
		super("Audioplayer_1591392148_acadbc7cf3_PlaylistManager");
	}

	/**
	 * Create an intent to load a playlist.
	 * 
	 * @param context
	 * @param filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component class means this intent can only start this service.
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1591392148_acadbc7cf3_PlaylistManager.class);
		intent.putExtra(LOAD_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
		// this intent is never reported STALE; the one-day default applies only when the extra is
		// absent.
		intent.putExtra(LOAD_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or interrupted, stale, missing or fails with an
	 * IOException, and the status it records tells which. Example: maxAge 86400000 and a file
	 * timestamp 90000000 ms old gives age > maxAge, so the status is STALE and the result is null;
	 * a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field so that onStartCommand and onDestroy can cancel this loader while it
		// runs.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file is not
				// added to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ( ! (loader.isCancelled() || loader.isInterrupted())) {
					long playlistTimestamp = loader.timestamp;
					long age = now - playlistTimestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The service listener is told before broadcastLoaded sets
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file becomes NOT_FOUND with no stack trace; this catch has to come
				// before the IOException one, because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(LOAD_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(LOAD_MAX_AGE_MILLISECS,
					86400000L);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a cancel that arrives
					// mid-load replaces whatever status loadPlaylist set with CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						} else {
							// This covers STALE, NOT_FOUND and ERROR_LOADING; the status extra
							// lets receivers tell them apart.
							broadcastNotLoaded(filename, playlist);
						}
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlistToExpand = null;
				Playlist playlist;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so a playlist must already have been loaded
				// or set.
				playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String sourceFilename = playlistToExpand.id, saveFilename = null;
					// A missing id extra gives 0, which Resources.getStringArray rejects with
					// NotFoundException, so all four ids must be supplied.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = false;
					saveFilename = intent.getStringExtra(LOAD_FILENAME);
					// Only an empty string rules out saving; a null name still reads the flag, and
					// savePlaylist then records ERROR_SAVING.
					if ( ! "".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					}
					playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceFilename);
					} else {
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander =
									new Playlist.PlaylistExpander(playlistToExpand.id,
										playlistToExpand.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions =
										resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The id and title go to the constructor, and these four
									// metadata fields are copied so the expanded playlist keeps
									// them.
									expander.creator = playlistToExpand.creator;
									expander.info = playlistToExpand.info;
									expander.annotation = playlistToExpand.annotation;
									expander.image = playlistToExpand.image;
									playlist =
										expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after build as well, so a cancel during addTracks gives
					// CANCELLED_EXPANDING instead of EXPANDED.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceFilename);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The listener, the broadcast below and currentPlaylist all get the
							// expanded one.
							AudioService.onPlaylistExpanded(playlist);
							broadcastExpanded(playlist);
							if (saveAfterExpanding) {
								// The save runs in the same intent, so the status moves EXPANDED,
								// SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(playlist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceFilename);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String destFilename = intent.getStringExtra(LOAD_FILENAME);
				// Saves whatever is current when this intent is handled; null leads to
				// ERROR_SAVING in savePlaylist.
				Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, destFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
	 * a string that is not an enum name; saveStatus stores name(), so the two match as long as the
	 * constants are not renamed.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = DEFAULT_STATUS;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status =
					PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, DEFAULT_STATUS.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1591392148_acadbc7cf3_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String destFilename) {
		if (playlistToSave == null || destFilename == null || "".equals(destFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Saving goes through the loader field, and onDestroy skips cancelling it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
			} else {
				try {
					loader.save(this, destFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(destFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(destFilename, null);
				}
			}
		}
	}

	/**
	 * Receivers can build broadcast actions from this prefix, such as the prefix plus
	 * "broadcast.ERROR", because every broadcast uses PACKAGE.
	 */
	public static String getActionPrefix() {
		return PACKAGE + ".";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast needs this; IntentService calls onHandleIntent only after onCreate has
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled unless a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs at once on the main thread, while
			// onHandleIntent would get to it only after the queued work ahead of it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Calling super also queues the cancel intent, and onHandleIntent ignores it through its
		// empty branch.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field feeds this instance's broadcasts, and the stored copy feeds the static status
	 * checks used by other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
			getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after this returns the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PACKAGE + ".broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is updated here, not in onHandleIntent.
			currentPlaylist = playlist;
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PACKAGE + ".broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(LOAD_FILENAME, filename);
			intent.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why no playlist was produced.
		intent.putExtra(STATUS, status.name());
		intent.putExtra(LOAD_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PACKAGE + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(LOAD_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Load errors pass the filename as the first argument, and expand errors pass the playlist id
	 * as the second, which is sent as PLAYLIST_ID; a null argument leaves its extra out.
	 */
	private void broadcastError(String loadFilename, String expandFilename) {
		Intent intent = new Intent();
		intent.setAction(PACKAGE + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (loadFilename != null) {
			intent.putExtra(LOAD_FILENAME, loadFilename);
		}
		if (expandFilename != null) {
			intent.putExtra(PLAYLIST_ID, expandFilename);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
