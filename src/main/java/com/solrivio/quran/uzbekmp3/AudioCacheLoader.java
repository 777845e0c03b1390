package com.solrivio.quran.uzbekmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved under the FILENAME extra in a worker thread, registers it with
 * AudioCacheService under that name, and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * through a local broadcast that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcastManager;
	private Cancellable loadTask;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Destroying the service cancels a running load, and the worker then reports CANCELLED.
		if (loadTask != null) {
			loadTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
		// ERROR is the default. It covers a missing or empty file name and any IOException other
		// than FileNotFoundException.
		String result = "ERROR";
		if (fileName != null && fileName.length() > 0) {
			AudioCacheMap map = new AudioCacheMap();
			loadTask = new CancelFlag();
			try {
				map.load(this, fileName, loadTask);
				// A cancelled load may have filled the map only in part, so it is not registered.
				if (loadTask.isCancelled()) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerCache(fileName, map);
					result = "LOADED";
				}
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
			}
			loadTask = null;
		}
		// The result word ends the action, for example
		// "com.solrivio.quran.uzbekmp3.AudioCacheLoader.broadcast.LOADED".
		Intent i = new Intent("com.solrivio.quran.uzbekmp3.AudioCacheLoader.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras, including FILENAME, go back with the result so a receiver can tell
		// which file it is about.
		i.putExtras(intent);
		broadcastManager.sendBroadcast(i);
	}
}
