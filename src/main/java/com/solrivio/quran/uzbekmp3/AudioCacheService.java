/*
 * Keeps one audio cache map in memory as the current cache and drives helper services that
 * download files, load and save cache files, and record downloads made for other cache files.
 * Requests come in as start intents or as calls on a bound instance. Every state change on the
 * current map is sent out as a local STATUS_CHANGE broadcast and stamps lastChangeTime, which
 * saveIfChanged compares with lastSaveTime. Helper results come back as local broadcasts to four
 * inner receivers, registered in onCreate and removed in onDestroy. pendingLoadFile and
 * pendingSaveFile block a second load or save of the same name until its result arrives, and
 * activeDownloads keeps the service in the foreground until the last started download ends.
 */
package com.solrivio.quran.uzbekmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.solrivio.quran.uzbekmp3.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheConnection {

	/**
	 * Action strings that onStartCommand matches; START and SET_ITEM are accepted there but
	 * trigger no work.
	 */
	static public class Actions {
		public static final String START = "com.solrivio.quran.uzbekmp3.AudioCache.action.START";
		public static final String SAVE_CACHE = "com.solrivio.quran.uzbekmp3.AudioCache.action.SAVE_CACHE";
		public static final String LOAD_CACHE = "com.solrivio.quran.uzbekmp3.AudioCache.action.LOAD_CACHE";
		public static final String SET_ITEM = "com.solrivio.quran.uzbekmp3.AudioCache.action.SET_ITEM";
		public static final String DOWNLOAD = "com.solrivio.quran.uzbekmp3.AudioCache.action.DOWNLOAD";
		public static final String DELETE = "com.solrivio.quran.uzbekmp3.AudioCache.action.DELETE";
	}

	/**
	 * Intent extra keys used both in the intents this service sends to its helpers and in the
	 * results it reads back from them.
	 */
	static public class Extras {
		public static final String FILENAME = "com.solrivio.quran.uzbekmp3.extra.FILENAME";
		public static final String FROM_URI = "com.solrivio.quran.uzbekmp3.extra.FROM_URI";
		public static final String TO_PATH = "com.solrivio.quran.uzbekmp3.extra.TO_PATH";
		public static final String KEY = "com.solrivio.quran.uzbekmp3.extra.KEY";
		public static final String PATH = "com.solrivio.quran.uzbekmp3.extra.PATH";
		public static final String ERROR_MESSAGE = "com.solrivio.quran.uzbekmp3.extra.ERROR_MESSAGE";
		public static final String AUTOPLAY = "com.solrivio.quran.uzbekmp3.extra.AUTOPLAY";
		public static final String FILE = "com.solrivio.quran.uzbekmp3.extra.FILE";
		public static final String AUTOPLAY_INTENT = "com.solrivio.quran.uzbekmp3.extra.AUTOPLAY_INTENT";
		public static final String AUDIO_CACHE_FILENAME = "com.solrivio.quran.uzbekmp3.extra.AUDIO_CACHE_FILENAME";
		public static final String OVERWRITE = "com.solrivio.quran.uzbekmp3.extra.OVERWRITE";
		public static final String TIMESTAMP = "com.solrivio.quran.uzbekmp3.extra.TIMESTAMP";
		public static final String PROGRESS_BYTES = "com.solrivio.quran.uzbekmp3.extra.PROGRESS_BYTES";
		public static final String MERGE_AND_DELETE = "com.solrivio.quran.uzbekmp3.extra.MERGE_AND_DELETE";
		public static final String ONLY_IF_CHANGED = "com.solrivio.quran.uzbekmp3.extra.ONLY_IF_CHANGED";
		public static final String STATUS = "com.solrivio.quran.uzbekmp3.extra.STATUS";
		public static final String TOTAL_BYTES = "com.solrivio.quran.uzbekmp3.extra.TOTAL_BYTES";
		public static final String ACCEPT_HEADER = "com.solrivio.quran.uzbekmp3.extra.ACCEPT_HEADER";
		public static final String UNACCEPTABLE_MIME_TYPES = "com.solrivio.quran.uzbekmp3.extra.UNACCEPTABLE_MIME_TYPES";
	}

	/**
	 * Static map from cache file name to its in-memory map, created on the first registerCache
	 * call, so it lives as long as the process rather than one service instance; a
	 * ConcurrentHashMap takes no null values, which is why registerCache removes the entry when
	 * given a null map.
	 */
	static private Map<String, AudioCacheMap> cacheRegistry;

	LocalBroadcastManager broadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name passed to the loader and not yet answered, or empty; loadFile ignores a second request
	 * for the same name while it is set.
	 */
	private String pendingLoadFile;
	/**
	 * Name passed to the saver and not yet answered, or empty; results for any other name are
	 * ignored by the saver receiver.
	 */
	private String pendingSaveFile;
	/**
	 * Set only when the saver reports SAVED for the pending name; CANCELLED or ERROR leave it
	 * unchanged, so the changes still count as unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Stamped on every status change and after each load or merge; a value newer than lastSaveTime
	 * means the map needs saving.
	 */
	private long lastChangeTime;
	/**
	 * Number of started downloads that still hold the foreground notification; each end path
	 * lowers it, clamps it at zero, and at zero saves and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * URIs with a download in flight; created when first needed and set back to null when emptied,
	 * so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Starts empty so that the first switchFile call merges the default map into the named cache
	 * instead of saving it under a name.
	 */
	private String currentFile = "";
	/**
	 * A name that the saver receiver loads once the pending save ends; loadFile clears it when
	 * that name is loaded by another path.
	 */
	private String queuedFile = "";
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	public AudioCacheService() {
	}

	/**
	 * Counts one more active download, then puts the service in the foreground with the shared
	 * download notification id, which the progress updates reuse.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Adds or, when cache is null, removes the entry for the name; a null or empty name does
	 * nothing and does not create the registry.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(fileName, cache);
				} else {
					cacheRegistry.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or for an unknown name;
	 * setCurrentFile treats null as a cache that still has to be loaded.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry != null) {
				result = cacheRegistry.get(filename);
			}
		}
		return result;
	}

	/**
	 * Stores "notfound_" plus the name in private preferences, which mergeAndDeleteFile reads so
	 * that it does not ask the loader again for a file already merged away or missing; apply
	 * writes in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the name before starting the saver as a foreground service, so the
	 * registry holds the map under the same name the intent carries. A second request for the name
	 * already being saved is dropped until the saver reports SAVED, CANCELLED or ERROR and
	 * pendingSaveFile is cleared; a null map or an empty name does nothing.
	 */
	private void startSaving(String FileName, AudioCacheMap Cache) {
		if (FileName != null && FileName.length() > 0 && Cache != null) {
			if (FileName.equals(pendingSaveFile)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(FileName, Cache);
			intent.putExtra(Extras.FILENAME, FileName);
			pendingSaveFile = FileName;
			ContextCompat.startForegroundService(AudioCacheService.this,
					intent);
		}
	}

	/**
	 * With a registered map for the name, that map is reused, given this service's listeners, and
	 * with Merge takes in the current map's items unless it is the same object. currentFile is set
	 * last in both branches, and the loader receiver accepts a plain LOADED only for the name in
	 * currentFile.
	 */
	private void setCurrentFile(String FileName, boolean Merge) {
		AudioCacheMap temp = getCache(FileName);
		// With no registered cache for the name, a new map of DEFAULT_CACHE_SIZE is used at
		// once, taking in the present items when Merge is set, and filled later when the loader
		// reports LOADED.
		if (temp == null) {
			AudioCacheMap previous = currentCache;
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			currentCache.statusListener = statusBroadcaster;
			if (Merge && previous != null) {
				currentCache.merge(previous);
			}
			registerCache(FileName, currentCache);
			loadFile(FileName);
		} else {
			temp.deleteListener = deleteListener;
			temp.statusListener = statusBroadcaster;
			if (Merge && currentCache != null && temp != currentCache) {
				temp.merge(currentCache);
			}
			currentCache = temp;
		}
		currentFile = FileName;
	}

	/**
	 * Saves the current map under currentFile only when a status change is newer than the last
	 * save; called when the last active download ends and during onDestroy.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSaving(currentFile, currentCache);
		}
	}

	private void broadcastAlreadyInCache(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FROM_URI, fromURI);
		intent.putExtra(Extras.TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both values are milliseconds from System.currentTimeMillis; equal stamps count as saved.
	 */
	private boolean hasUnsavedChanges() {
		return (AudioCacheService.this.lastChangeTime > AudioCacheService.this.lastSaveTime);
	}

	/**
	 * Built once and reused, so each progress update only changes the text and bar on the same
	 * builder; it posts to the "audio_cache" channel created in onCreate on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Saves the current in-memory map under the given name, which can differ from currentFile when
	 * a SAVE_CACHE intent names another file.
	 */
	private void startSave(String lastFile) {
		startSaving(lastFile, currentCache);
	}

	/**
	 * The set holds each URI once, so the add made again by the DOWNLOADING broadcast after
	 * downloadFile adds nothing.
	 */
	private void addPendingDownload(String FromURI) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(FromURI);
	}

	/**
	 * Starts the loader for the name unless that name is already being loaded; the loader receiver
	 * clears pendingLoadFile when it reports on that name. A null or empty name does nothing.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (filename.equals(pendingLoadFile)) {
				return;
			}
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(AudioCacheService.Extras.FILENAME, filename);
			pendingLoadFile = filename;
			startService(intent);
			// A queued name that is being loaded now must not be loaded a second time after the
			// next save ends.
			if (filename.equals(queuedFile)) {
				queuedFile = "";
			}
		}
	}

	/**
	 * This setter and the ones below only forward to the current map; with no current map, before
	 * onCreate or after onDestroy, the call is ignored.
	 */
	public final void setItemProgress(String fromURI, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(fromURI, progress);
		}
	}

	public final void updateItemState(String fromURI, int progress, CacheState state) {
		if (currentCache != null) {
			currentCache.updateState(fromURI, progress, state);
		}
	}

	public final void setItemStatus(String fromURI, CacheState status) {
		if (currentCache != null) {
			currentCache.setState(fromURI, status);
		}
	}

	final void broadcastDownloaded(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FROM_URI, fromURI);
		intent.putExtra(Extras.TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	public final void setItemFinished(String fromURI, boolean finished) {
		if (currentCache != null) {
			currentCache.setFinished(fromURI, finished);
		}
	}

	/**
	 * Returns true when the URI is already in flight, already on disk and overwrite is false, or a
	 * new download was started; returns false with no current map, a null or empty URI, or when
	 * CachePolicy forbids downloads. Example: an item marked downloaded whose file has been
	 * removed from disk falls through to a fresh download instead of an ALREADY_IN_CACHE
	 * broadcast.
	 */
	public final boolean downloadFile(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fromURI)) {
			return true;
		}
		if (currentCache != null && fromURI != null && fromURI.length() > 0) {
			if (!overwrite && currentCache.isDownloaded(fromURI)) {
				String toPath = currentCache.getPath(fromURI);
				// The path is checked on disk because the map can mark an item downloaded after
				// its file has gone.
				if (new File(toPath).exists()) {
					currentCache.setState(fromURI, CacheState.READY);
					broadcastAlreadyInCache(fromURI, toPath);
					return true;
				}
			}
			if (CachePolicy.isDownloadAllowed()) {
				// Only a download that starts raises activeDownloads, so its outcome lowers it again.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				showForegroundNotification(notification);
				currentCache.setState(fromURI, CacheState.QUEUED);
				// Makes sure the cache directory exists before the downloader is given a path
				// inside it; the item's path is replaced by a temporary path first and that path
				// is what the downloader receives.
				new File(currentCache.getDirectory()).mkdirs();
				String pendingPath = currentCache.createTempPath(fromURI);
				currentCache.setPath(fromURI, pendingPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(Extras.FROM_URI, fromURI);
				intent.putExtra(Extras.TO_PATH, currentCache.getPath(fromURI));
				intent.putExtra(Extras.ACCEPT_HEADER, "audio/*");
				intent.putExtra(Extras.AUTOPLAY, autoplay);
				// The current file name goes with the request so that the result broadcasts can
				// tell whether the download still belongs to the current cache.
				intent.putExtra(Extras.AUDIO_CACHE_FILENAME, currentFile);
				intent.putExtra(Extras.TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra(Extras.AUTOPLAY_INTENT, autoplayIntent);
				}
				// The downloader always gets false here; the caller's overwrite flag only skips
				// the already-in-cache check above.
				intent.putExtra(Extras.OVERWRITE, false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				intent.putStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
				startService(intent);
				// Recorded as pending after the downloader is started, so a repeat call for the
				// same URI returns true at the top without starting another.
				addPendingDownload(fromURI);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the current map's directory, or an empty string when no map is current.
	 */
	public final String getCacheDirectory() {
		String result = "";
		if (currentCache != null) {
			result = currentCache.getDirectory();
		}
		return result;
	}

	final void broadcastDeleted(String fromURI, String toPath) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FROM_URI, fromURI);
		intent.putExtra(Extras.TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set, so the loader receiver
	 * folds its items into the current cache and deletes that file. Nothing is started for the
	 * current file or for a name already marked not found. The name must not be null, since length
	 * is called on it first.
	 */
	public final void mergeAndDeleteFile(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
					notFound = prefs.getBoolean("notfound_" + filename, false);
			}
			if (!notFound && !filename.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(Extras.FILENAME, filename);
				intent.putExtra(Extras.MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	final void broadcastErrorMessage(String fileName, String message) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.ERROR_MESSAGE, message);
		intent.putExtra(Extras.FILE, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The same name as the current file does nothing. When no file is current yet, the default map
	 * becomes the named cache with its items merged in. Otherwise the old map is registered and
	 * saved under the old name, and the new one becomes current without merging. With no current
	 * map at all, the name is set straight away. An empty name is ignored; a null one must not be
	 * passed.
	 */
	public final void switchFile(String fileName) {
		if (fileName.length() > 0) {
			if (currentCache != null) {
				if (fileName.equals(currentFile)) {
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					setCurrentFile(fileName, true);
					return;
				}
				registerCache(currentFile, currentCache);
				startSave(currentFile);
			}
			setCurrentFile(fileName, false);
		}
	}

	/**
	 * True only while the URI is in the pending set; a null set or null URI gives false.
	 */
	final boolean isPendingDownload(String fromURI) {
		return (pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI));
	}

	/**
	 * Downloads without overwrite, autoplay or autoplay intent, so an item already on disk is only
	 * reported as ALREADY_IN_CACHE.
	 */
	public final boolean download(String ID) {
		return downloadFile(ID, false, false, null);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item sends CANCEL to the downloader; the CANCELLED state and
	 * the counter drop come later from the downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(String fromURI) {
		if (currentCache != null && fromURI != null && fromURI.length() > 0) {
			CacheItem.CacheState state = currentCache.getState(fromURI);
			if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
				final Intent intent = new Intent("com.solrivio.quran.uzbekmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(Extras.FROM_URI, fromURI);
				intent.putExtra(Extras.TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(Extras.AUDIO_CACHE_FILENAME, currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * The argument is the item key that the map uses, the same value downloadFile takes as a URI.
	 * Returns true for any downloaded item while downloads are allowed, even before the delete
	 * finishes or when the stored path is empty. When the delete succeeds the item becomes
	 * unfinished and READY, and DELETED is broadcast; when it fails, an error with the path is
	 * broadcast. A file already missing from disk only resets the item and sends no broadcast.
	 */
	public final boolean deleteFile(final String fileName) {
		if (currentCache != null && fileName != null && fileName.length() > 0 && CachePolicy.isDownloadAllowed()) {
			if (currentCache.isDownloaded(fileName)) {
				final String path = currentCache.getPath(fileName);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									currentCache.setFinished(fileName, false);
									currentCache.setState(fileName, CacheItem.CacheState.READY);
									broadcastDeleted(fileName, path);
								} else {
									broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(new String[]{path});
					} else {
						currentCache.setFinished(fileName, false);
						currentCache.setState(fileName, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns CacheItem.empty() rather than null when no map is current.
	 */
	public final CacheItem getItem(String ID) {
		if (currentCache != null) {
			return currentCache.getItem(ID);
		} else {
			return CacheItem.empty();
		}
	}

	public final boolean hasItem(String ID) {
		if (currentCache != null) {
			return currentCache.contains(ID);
		} else {
			return false;
		}
	}

	public final boolean isItemDownloaded(String ID) {
		if (currentCache != null) {
			return currentCache.isDownloaded(ID);
		} else {
			return false;
		}
	}

	public final String getItemPath(String ID) {
		String temp = "";
		if (currentCache != null) {
			temp = currentCache.getPath(ID);
		}
		return temp;
	}

	public final String getItemFileName(String ID) {
		String temp = "";
		if (currentCache != null) {
			temp = currentCache.getFileName(ID);
		}
		return temp;
	}

	/**
	 * The LOADED broadcast names the cache file that was loaded or merged.
	 */
	final void broadcastLoaded(String FileName) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.Broadcasts.LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FILENAME, FileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String FileName) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.Broadcasts.CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FILENAME, FileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each bind returns a new ServiceBinder that wraps this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		ServiceBinder<AudioCacheService> temp =
				new ServiceBinder<>(this);
		return temp;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// API 26 and later need the "audio_cache" channel before the builder's notifications can
		// show; it is low importance, hidden on the lock screen, and has no badge, lights or
		// vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A new instance starts with a default map of DEFAULT_CACHE_SIZE, with the status listener
		// attached, so requests that arrive before any switchFile have a map to work on.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		currentCache.statusListener = statusBroadcaster;
		if (downloaderReceiver == null) {
			// Listens only through the local broadcast manager, for the five downloader results
			// that FileDownloaderReceiver handles.
			IntentFilter downloaderFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.solrivio.quran.uzbekmp3.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.solrivio.quran.uzbekmp3.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.solrivio.quran.uzbekmp3.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.solrivio.quran.uzbekmp3.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.solrivio.quran.uzbekmp3.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.solrivio.quran.uzbekmp3.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// The pending name is reset together with the receiver, so a stale name cannot
				// block a save.
				pendingSaveFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.solrivio.quran.uzbekmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.solrivio.quran.uzbekmp3.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.solrivio.quran.uzbekmp3.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// The pending load name is reset for the same reason as the save name above.
				pendingLoadFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.solrivio.quran.uzbekmp3.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.solrivio.quran.uzbekmp3.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.solrivio.quran.uzbekmp3.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers come off first so that no helper result arrives during teardown.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// pendingSaveFile was cleared just above, so this last save is never dropped as a
		// duplicate.
		saveIfChanged();
		// The map can stay in the static registry, so its listeners are detached to stop it
		// calling into this destroyed instance.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent and its action must not be null; START_NOT_STICKY means the system does not
		// restart the service with a null intent after killing it.
		String intentAction = intent.getAction();
		if (intentAction.equals(Actions.START)) {
		} else if (intentAction.equals(Actions.SAVE_CACHE)) {
			String lastFile = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
			// SAVE_CACHE without a name falls back to currentFile; with ONLY_IF_CHANGED set,
			// nothing is saved unless a status change is newer than the last save.
			if ((lastFile == null || lastFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
				lastFile = currentFile;
			}
			if (intent.getBooleanExtra(AudioCacheService.Extras.ONLY_IF_CHANGED, false)) {
				if (hasUnsavedChanges()) {
					startSave(lastFile);
				}
			} else {
				startSave(lastFile);
			}
		} else if (intentAction.equals(Actions.LOAD_CACHE)) {
			String lastFile = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
			// LOAD_CACHE without a name also falls back to currentFile, and loadFile ignores a
			// name already being loaded.
			if ((lastFile == null || lastFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
				lastFile = currentFile;
			}
			loadFile(lastFile);
		} else if (intentAction.equals(Actions.SET_ITEM)) {
		} else if (intentAction.equals(Actions.DOWNLOAD)) {
			// DOWNLOAD and DELETE take the item key from FROM_URI; the return values of
			// downloadFile and deleteFile are dropped here.
			String urn = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
			boolean overwrite = intent.getBooleanExtra(AudioCacheService.Extras.OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(AudioCacheService.Extras.AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.Extras.AUTOPLAY_INTENT);
			downloadFile(urn, overwrite, autoplay, autoplayIntent);
		} else if (intentAction.equals(Actions.DELETE)) {
			String urn = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
			deleteFile(urn);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * DEFAULT_CACHE_SIZE is the first constructor argument of every AudioCacheMap this service
	 * creates.
	 */
	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	private static final int DEFAULT_CACHE_SIZE = 1024;

	private AudioCacheMap currentCache;
	/**
	 * Told of each status change after the local broadcast; nothing extra happens while it is
	 * null.
	 */
	private StatusListener externalStatusListener;

	/**
	 * Attached to every map made current; turns the map's delete results into a DELETED broadcast,
	 * or into an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String fromURI, String toPath, boolean successful) {
			if (successful) {
				broadcastDeleted(fromURI, toPath);
			} else {
				broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Each status change stamps lastChangeTime, which is what makes hasUnsavedChanges true, and
	 * sends STATUS_CHANGE with the state's enum name and the URI under FILE; status must not be
	 * null because its name is read.
	 */
	private CacheConnection.StatusListener statusBroadcaster = new CacheConnection.StatusListener() {
		@Override
		public void onStatusChanged(String fromURI, CacheItem.CacheState status) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(Broadcasts.STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Extras.STATUS, status.name());
			intent.putExtra(Extras.FILE, fromURI);
			broadcastManager.sendBroadcast(intent);
			if (externalStatusListener != null) {
				externalStatusListener.onStatusChanged(fromURI, status);
			}
		}
	};

	/**
	 * Handles only results for the name in pendingSaveFile, so late answers for an earlier save
	 * are dropped. Each of the three outcomes clears the pending name and then loads a queued
	 * file, if any. Only SAVED moves lastSaveTime, so after CANCELLED or ERROR the next
	 * saveIfChanged saves again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solrivio.quran.uzbekmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String FileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
				if (FileName != null) {
					if (FileName.equals(pendingSaveFile)) {
						AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
						Intent savedIntent = new Intent();
						savedIntent.setAction(AudioCacheService.Broadcasts.SAVED);
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						savedIntent.putExtra(AudioCacheService.Extras.FILENAME, FileName);
						broadcastManager.sendBroadcast(savedIntent);
						pendingSaveFile = "";
						if (queuedFile != null && queuedFile.length() > 0) {
							loadFile(queuedFile);
							queuedFile = "";
						}
					}
				}
			} else if ("com.solrivio.quran.uzbekmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String FileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
				if (FileName != null) {
					if (FileName.equals(pendingSaveFile)) {
						broadcastCancelled(FileName);
						pendingSaveFile = "";
						if (queuedFile != null && queuedFile.length() > 0) {
							loadFile(queuedFile);
							queuedFile = "";
						}
					}
				}
			} else if ("com.solrivio.quran.uzbekmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String FileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
				if (FileName != null) {
					if (FileName.equals(pendingSaveFile)) {
						broadcastError();
						pendingSaveFile = "";
						if (queuedFile != null && queuedFile.length() > 0) {
							loadFile(queuedFile);
							queuedFile = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Gets two kinds of LOADED: plain loads of the current file, and merge loads started by
	 * mergeAndDeleteFile, which are told apart by MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solrivio.quran.uzbekmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String FileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
				if (FileName != null && FileName.length() > 0) {
					boolean merge = intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false);
					if (merge) {
						// Merge the loaded cache into the current one, then delete its file
						boolean merged = false;
						// The loaded map becomes current: it takes in the existing items, is
						// registered under currentFile, and its own file is deleted from app
						// storage, marked not found and dropped from the registry. Example: with
						// "a" current and "b" merged, b's map gets a's items and is stored under
						// "a", the file b is deleted, and "notfound_b" is set. A merge of the
						// current file's own name is skipped.
						if (FileName.length() > 0 && !FileName.equals(currentFile)) {
							AudioCacheMap sourceCache = getCache(FileName);
							if (sourceCache != null) {
								sourceCache.deleteListener = deleteListener;
								sourceCache.statusListener = statusBroadcaster;
								if (sourceCache != currentCache && currentCache != null) {
									sourceCache.merge(currentCache);
								}
								currentCache = sourceCache;
								registerCache(currentFile, currentCache);
								File file = getFileStreamPath(FileName);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean success) {
										}
									}).execute(new String[]{path});
								}
								markNotFound(AudioCacheService.this, FileName);
								if (cacheRegistry != null) {
									cacheRegistry.remove(FileName);
								}
								merged = true;
							}
						}
						// A merge that finds no registered map under the loaded name sends no
						// LOADED and leaves lastChangeTime unchanged.
						if (merged) {
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(FileName);
						}
					} else {
						// A plain LOADED for a file that is no longer current is ignored. For the
						// current file, setCurrentFile with Merge makes the registered map current
						// and folds in any items gathered while loading, when they are a separate
						// map.
						if (FileName.equals(currentFile)) {
							setCurrentFile(FileName, true);
							if (FileName.equals(queuedFile)) {
								queuedFile = "";
							}
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(FileName);
							pendingLoadFile = "";
						}
					}
				}
			} else if ("com.solrivio.quran.uzbekmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String FileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
				if (FileName != null && FileName.equals(pendingLoadFile)) {
					broadcastCancelled(FileName);
					pendingLoadFile = "";
				}
			} else if ("com.solrivio.quran.uzbekmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String FileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
				boolean merge = intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false);
				if (merge) {
					markNotFound(AudioCacheService.this, FileName);
				} else {
					if (FileName != null && FileName.equals(pendingLoadFile)) {
						broadcastError();
						pendingLoadFile = "";
					}
				}
			} else if ("com.solrivio.quran.uzbekmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String FileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
				boolean merge = intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false);
				// Errors from merge loads are dropped without a broadcast, and pendingLoadFile is
				// left as it is.
				if (!merge) {
					if (FileName != null && FileName.equals(pendingLoadFile)) {
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Results of the updater that records downloads for another cache file arrive with the key
	 * under KEY and the path under PATH. SAVED acts like a finished download: it can fire the
	 * autoplay intent and always broadcasts DOWNLOADED. CANCELLED and ERROR only release the
	 * pending entry and send no broadcast. In each case a URI that is not pending leaves the
	 * counter alone.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.solrivio.quran.uzbekmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromURN = intent.getStringExtra(AudioCacheService.Extras.KEY);
				if (fromURN == null || fromURN.length() <= 0)
					return;
				String toPath = intent.getStringExtra(AudioCacheService.Extras.PATH);
				boolean autoplay = intent.getBooleanExtra(AudioCacheService.Extras.AUTOPLAY, false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.Extras.AUTOPLAY_INTENT);
					if (autoplayIntent != null) {
						try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
					}
				}
				if (isPendingDownload(fromURN)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromURN);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromURN, toPath);
					// Example: with one active download, the counter drops to 0, so the map is
					// saved if changed and stopForeground(true) removes the notification; below
					// zero it is clamped back to 0.
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(fromURN, toPath);
				}
			} else if ("com.solrivio.quran.uzbekmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromURN = intent.getStringExtra(AudioCacheService.Extras.KEY);
				if (fromURN == null || fromURN.length() <= 0)
					return;
				if (isPendingDownload(fromURN)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromURN);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.solrivio.quran.uzbekmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromURN = intent.getStringExtra(AudioCacheService.Extras.KEY);
				if (fromURN == null || fromURN.length() <= 0)
					return;
				if (isPendingDownload(fromURN)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromURN);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * isCurrent means the download was started while the same cache file was current, as named by
	 * AUDIO_CACHE_FILENAME. A URI the current map holds is handled even when started for another
	 * file. DOWNLOADED for another file is also handed to the updater below.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			String file = intent.getStringExtra(Extras.AUDIO_CACHE_FILENAME);
			boolean isCurrent = (file != null && file.equals(currentFile));
			if ("com.solrivio.quran.uzbekmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromURN = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
				if (fromURN == null || fromURN.length() <= 0)
					return;
				// DOWNLOADING adds the URI to the pending set again, so the later end broadcast
				// can release its count.
				if (isCurrent || currentCache.contains(fromURN)) {
					String toPath = intent.getStringExtra(AudioCacheService.Extras.TO_PATH);
					currentCache.setState(fromURN, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(fromURN);
					Intent result = new Intent();
					result.setAction(AudioCacheService.Broadcasts.DOWNLOADING);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(AudioCacheService.Extras.FROM_URI, fromURN);
					result.putExtra(AudioCacheService.Extras.TO_PATH, toPath);
					broadcastManager.sendBroadcast(result);
				}
			}
			if ("com.solrivio.quran.uzbekmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromURN = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
				if (fromURN == null || fromURN.length() <= 0)
					return;
				if (isCurrent || currentCache.contains(fromURN)) {
					String toPath = intent.getStringExtra(AudioCacheService.Extras.TO_PATH);
					currentCache.setFinished(fromURN, true);
					currentCache.setState(fromURN, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(AudioCacheService.Extras.AUTOPLAY, false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.Extras.AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) {}
						}
					}
					// Read before the URI is removed from the pending set, because the removal
					// changes what isPendingDownload returns.
					boolean pending = (isCurrent || isPendingDownload(fromURN));
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromURN);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(fromURN, toPath);
					if (pending) {
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				if (!isCurrent) {
					// The download belongs to another cache file; let the updater record it there
					String filePath = intent.getStringExtra(AudioCacheService.Extras.TO_PATH);
					// File name, URI and path must all be non-empty before the updater is started.
					if (!(file == null || file.isEmpty() || fromURN.isEmpty() || filePath == null || filePath.isEmpty())) {
						Intent intent2 = new Intent("com.solrivio.quran.uzbekmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							// Copies all downloader extras, autoplay and its intent included, and
							// then sets the file name, KEY and PATH that the updater receiver
							// reads back.
							intent2.putExtras(intent.getExtras());
						}
						intent2.putExtra(Extras.AUDIO_CACHE_FILENAME, file);
						intent2.putExtra(AudioCacheService.Extras.KEY, fromURN);
						intent2.putExtra(AudioCacheService.Extras.PATH, filePath);
						ContextCompat.startForegroundService(AudioCacheService.this, intent2);
					}
				}
			} else if ("com.solrivio.quran.uzbekmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromURN = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
				if (fromURN == null || fromURN.length() <= 0)
					return;
				if (isCurrent || currentCache.contains(fromURN)) {
					// Example: TO_PATH "/data/app/cache/12.mp3" gives "12.mp3" in the
					// notification; a path without '/' falls back to the last '\\', and with
					// neither the whole path is shown.
					long loaded = intent.getLongExtra(Extras.PROGRESS_BYTES, 0);
					long length = intent.getLongExtra(Extras.TOTAL_BYTES, 0);
					String filename = "";
					String path = intent.getStringExtra(Extras.TO_PATH);
					if (path != null) {
						filename = path;
						int start = filename.lastIndexOf('/');
						if (start < 0)
							start = filename.lastIndexOf('\\');
						if (start >= 0)
							filename = filename.substring(start + 1);
					}
					// Both byte counts are cast to int for a determinate bar; with no TOTAL_BYTES
					// both values are 0.
					Notification notification = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)length, (int)loaded, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.solrivio.quran.uzbekmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURN = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
				if (fromURN == null || fromURN.length() <= 0)
					return;
				// A cancel marks the item CANCELLED, and releases the count only for a current or
				// pending download, as DOWNLOADED does.
				if (isCurrent || currentCache.contains(fromURN)) {
					currentCache.setState(fromURN, CacheItem.CacheState.CANCELLED);
					if (isCurrent || isPendingDownload(fromURN)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURN);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.solrivio.quran.uzbekmp3.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURN = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
				if (fromURN == null || fromURN.length() <= 0)
					return;
				if (isCurrent || currentCache.contains(fromURN)) {
					currentCache.setState(fromURN, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra(Extras.ERROR_MESSAGE);
					// A non-empty message goes out under FILE rather than ERROR_MESSAGE; without
					// one, broadcastError sends an empty FILE.
					if (message != null && message.length() > 0) {
						Intent result = new Intent();
						result.setAction(AudioCacheService.Broadcasts.ERROR);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(Extras.FILE, message);
						broadcastManager.sendBroadcast(result);
					} else {
						broadcastError();
					}
					if (isCurrent || isPendingDownload(fromURN)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURN);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Local broadcast actions this service sends to its listeners; each one carries
	 * CATEGORY_DEFAULT.
	 */
	static public class Broadcasts {
		public static final String DELETED = "com.solrivio.quran.uzbekmp3.AudioCache.broadcast.DELETED";
		public static final String LOADED = "com.solrivio.quran.uzbekmp3.AudioCache.broadcast.LOADED";
		public static final String SAVED = "com.solrivio.quran.uzbekmp3.AudioCache.broadcast.SAVED";
		public static final String ERROR = "com.solrivio.quran.uzbekmp3.AudioCache.broadcast.ERROR";
		public static final String ALREADY_IN_CACHE = "com.solrivio.quran.uzbekmp3.AudioCache.broadcast.ALREADY_IN_CACHE";
		public static final String STATUS_CHANGE = "com.solrivio.quran.uzbekmp3.AudioCache.broadcast.STATUS_CHANGE";
		public static final String DOWNLOADING = "com.solrivio.quran.uzbekmp3.AudioCache.broadcast.DOWNLOADING";
		public static final String CANCELLED = "com.solrivio.quran.uzbekmp3.AudioCache.broadcast.CANCELLED";
		public static final String DOWNLOADED = "com.solrivio.quran.uzbekmp3.AudioCache.broadcast.DOWNLOADED";
	}

}
