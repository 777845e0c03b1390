/*
 * Marks one key of a saved cache map as downloaded. It loads the map stored under the given hash,
 * sets the key's path, finished flag and DOWNLOADED state, and saves the map back. Outcomes are
 * reported as SAVED, CANCELLED or ERROR local broadcasts carrying the request's extras. Foreground
 * promotion and cancelling follow the same scheme as AudioCacheSaver: onStartCommand handles
 * CANCEL at once by setting the flag in saveTask, which onHandleIntent points first at the load
 * and then at the save.
 */
package com.solrivio.quran.uzbekmp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	/**
	 * Same notification id and channel as AudioCacheSaver.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	private static String channelId = "audio_cache";
	
	private boolean isForeground;
	private LocalBroadcastManager broadcastManager;
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	@Override
	public void onDestroy() {
		if (saveTask != null) {
			saveTask.cancel();
			saveTask = null;
		}
		
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
		super.onDestroy();
	}
	
	/**
	 * Points at the load flag, then at the store flag, and is null between steps. A cancel
	 * therefore only reaches a step that is still running.
	 */
	private Cancellable saveTask;

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each success or cancel path breaks out of this labeled block straight to the foreground
		// cleanup. Falling off the end of the SET_DOWNLOADED branch means a check failed or saving
		// threw.
		handleIntent:
		if (intent != null) {
			final String action = intent.getAction();
			// Only SET_DOWNLOADED does any work here. CANCEL, other actions and a null action just
			// reach the cleanup.
			if ("com.solrivio.quran.uzbekmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				String hash = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.AUDIO_CACHE_FILENAME");
				// All three extras must be non-null and non-empty. For example, a request with a
				// hash and a key but no PATH broadcasts ERROR without touching storage.
				if (hash != null && hash.length() > 0) {
					String key = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.KEY");
					if (key != null && key.length() > 0) {
						String downloadPath = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.PATH");
						if (downloadPath != null && downloadPath.length() > 0) {
							
							// An empty map serves as the starting point when no saved map exists
							// for this hash.
							AudioCacheMap map = new AudioCacheMap();
							
							// Load the saved cache map
							final Cancellable loadTask = new CancelFlag();
							// The load flag is published so a cancel can stop the load. It is
							// cleared afterwards so a later cancel does not land on a finished
							// step.
							saveTask = loadTask;
							try {
								map.load(this, hash, loadTask);
								if (loadTask.isCancelled()) {
									broadcastCancelled(intent);
									saveTask = null;
									break handleIntent;
								} else {
									saveTask = null;
								}
							} catch (FileNotFoundException e) {
								// No saved map yet, start from an empty one
								
							} catch (IOException e) {
								// FileNotFoundException is caught first because it is a subclass
								// of IOException. Any other read failure ends the request with
								// ERROR.
								e.printStackTrace();
								broadcastError(intent);
								saveTask = null;
								break handleIntent;
							}
							
							// Add downloaded file
							map.setPath(key, downloadPath);
							// All three setters apply to the same key. Entries for other keys stay
							// as they were loaded.
							map.setFinished(key, true);
							map.setState(key, CacheItem.CacheState.DOWNLOADED);
							
							// Update cached map
							if (hash != null && hash.length() > 0) {
								// A separate flag is used for the store step, so a cancel during
								// the load cannot carry over and mark the save as cancelled.
								final Cancellable storeTask = new CancelFlag();
								saveTask = storeTask;
								try {
									map.save(this, hash, storeTask);
									// As with the load, a cancelled save returns normally and is
									// reported only through its flag.
									if (storeTask.isCancelled()) {
										broadcastCancelled(intent);
										break handleIntent;
									} else {
										saveTask = null;
										
										Intent i = new Intent();
										i.setAction("com.solrivio.quran.uzbekmp3.AudioCacheUpdater.broadcast.SAVED");
										i.addCategory(Intent.CATEGORY_DEFAULT);
										if (intent != null) {
											i.putExtras(intent.getExtras());
										}
										broadcastManager.sendBroadcast(i);
										break handleIntent;
									}
								} catch (IOException e) {
									// A failed save runs no break, so control reaches
									// broadcastError below.
									e.printStackTrace();
								}
							}
							
						}
					}
				}
				// Reached only when a check failed or the save threw. Every success and cancel
				// path has already broken out.
				broadcastError(intent);
				
			} else if ("com.solrivio.quran.uzbekmp3.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
				
			}
		}
		
		// Foreground is dropped after each handled intent, whatever the outcome.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle(getString(R.string.audio_notification_saving))
					.setContentText("")
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(R.drawable.ic_save_white_24dp)
					.setShowWhen(false)
					.build();
				isForeground = true;
				startForeground(notificationId, notification);
			}
			
			String action = intent.getAction();
			if (action != null) {
				// Cancel is acted on here, on the main thread. Its queued copy later does nothing
				// in onHandleIntent.
				if (action.equals("com.solrivio.quran.uzbekmp3.AudioCacheUpdater.action.CANCEL")) {
					// Requested cancel
					if (saveTask != null) {
						saveTask.cancel();
					}
					stopForeground(true);
					isForeground = false;
					stopSelf();
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Receivers get the request's extras back, so they can tell which hash and key were cancelled.
	 */
	private void broadcastCancelled(Intent intent) {
		Intent i = new Intent();
		i.setAction("com.solrivio.quran.uzbekmp3.AudioCacheUpdater.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			i.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Sent for invalid input, read errors other than a missing file, and save errors.
	 */
	private void broadcastError(Intent intent) {
		Intent i = new Intent();
		i.setAction("com.solrivio.quran.uzbekmp3.AudioCacheUpdater.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			i.putExtras(intent.getExtras());
		}
		broadcastManager.sendBroadcast(i);
	}
}
