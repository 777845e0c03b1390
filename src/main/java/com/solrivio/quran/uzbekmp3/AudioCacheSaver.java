/*
 * Runs as a queued background service that writes the in-memory cache map for a hash to storage
 * and reports the outcome through local broadcasts. onStartCommand runs on the main thread for
 * every start: it promotes the service to foreground on API 26+ and handles the CANCEL action at
 * once. onHandleIntent does the save on the worker thread. The two share saveTask, so a cancel can
 * set the flag of the save in progress. Each request ends in one SAVED, CANCELLED or ERROR
 * broadcast that carries the request's extras.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	/**
	 * AudioCacheUpdater uses the same notification id and channel id, so both services share one
	 * notification slot and one channel.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	private static String channelId = "audio_cache";
	
	/**
	 * Set only in onStartCommand on API 26+. It is cleared after each handled intent, on cancel
	 * and on destroy, so stopForeground runs once per promotion.
	 */
	private boolean isForeground;
	private LocalBroadcastManager broadcastManager;
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel must exist before startForeground can post to it on API 26+. It is low
		// importance, hidden on the lock screen, and has no badge, lights or vibration.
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
		// Setting the flag here lets a save still running on the worker thread see the cancel when
		// the service is torn down, for example after stopSelf.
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
	 * Written on the worker thread and read on the main thread. It holds the flag of the most
	 * recent save and is not reset after that save completes.
	 */
	private Cancellable saveTask;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A hash with no cached map, or a null or empty FILENAME extra, skips saving and
		// broadcasts ERROR.
		String hash = intent.getStringExtra("com.solrivio.quran.uzbekmp3.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(hash);
		if (map != null && hash != null && hash.length() > 0) {
			// A fresh flag is made for each request and published before save starts, so a CANCEL
			// arriving meanwhile reaches this save.
			Cancellable task = new CancelFlag();
			saveTask = task;
			try {
				map.save(this, hash, task);
				
				Intent i;
				// A save that returns without throwing is reported as CANCELLED if the flag was
				// set in the meantime, and as SAVED otherwise.
				if (task.isCancelled()) {
					i = new Intent();
					i.setAction("com.solrivio.quran.uzbekmp3.AudioCacheSaver.broadcast.CANCELLED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						// Copying the request's extras lets receivers match the broadcast to the
						// FILENAME hash they sent.
						i.putExtras(intent.getExtras());
					}
					broadcastManager.sendBroadcast(i);
				} else {
					i = new Intent();
					i.setAction("com.solrivio.quran.uzbekmp3.AudioCacheSaver.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						i.putExtras(intent.getExtras());
					}
					broadcastManager.sendBroadcast(i);
				}
			} catch (IOException e) {
				// Any IOException from save is reported as ERROR, with the same copied extras.
				e.printStackTrace();
				
				
				Intent i = new Intent();
				i.setAction("com.solrivio.quran.uzbekmp3.AudioCacheSaver.broadcast.ERROR");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					i.putExtras(intent.getExtras());
				}
				broadcastManager.sendBroadcast(i);
			}
		} else {
			Intent i = new Intent();
			i.setAction("com.solrivio.quran.uzbekmp3.AudioCacheSaver.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				i.putExtras(intent.getExtras());
			}
			broadcastManager.sendBroadcast(i);
		}
		
		// Foreground is dropped after each handled intent. The next start will promote the service
		// again.
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			
			// On API 26+, every non-null start, including a cancel, first posts the silent
			// "saving" notification as a foreground service.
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
				// Cancel is acted on here, not in the queue, because queued intents wait until the
				// current save finishes. stopSelf then leads to onDestroy, which cancels saveTask
				// as well.
				if (action.equals("com.solrivio.quran.uzbekmp3.AudioCacheSaver.action.CANCEL")) {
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
		
		// The intent, including a CANCEL one, is still handed to the base class, which queues it
		// for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
