/*
 * Runs queued download requests on the IntentService worker thread, while cancel requests arrive
 * on the main thread through onStartCommand. The worker sets currentTask and currentUri before
 * connecting and clears them in finally. A cancel for that URI sets the task's flag; a cancel for
 * any other URI is stored in cancelledUris and used up when that request reaches the worker. Every
 * outcome goes out through broadcast, whose action is the BROADCAST prefix plus the result name.
 */
package com.solrivio.quran.uzbekmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras
 * back. A response whose type is one of UNACCEPTABLE_MIME_TYPES is refused, and a download that
 * does not finish leaves no file.
 */
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.solrivio.quran.uzbekmp3.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.solrivio.quran.uzbekmp3.FileDownloader.broadcast.";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Synchronized because the main thread adds to it while the worker removes from it.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
	private volatile String currentUri;
	private volatile Cancellable currentTask;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread, since the worker is busy with the download.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
			Cancellable task = currentTask;
			// A cancel for a URI that is not running is remembered instead, so a request still
			// waiting in the queue is skipped later.
			if (uri != null && uri.equals(currentUri) && task != null) {
				task.cancel();
			} else if (uri != null) {
				cancelledUris.add(uri);
			}
		}
		// The super call also queues CANCEL intents for the worker, which is why onHandleIntent
		// returns early on them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Cancellable task = currentTask;
		if (task != null) {
			// Stops the read loop of a running download, which then deletes its partial file and
			// reports CANCELLED.
			task.cancel();
		}
		super.onDestroy();
	}

	private void broadcast(String result, Intent request, String errorMessage) {
		Intent i = new Intent(BROADCAST + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers match the result to its FROM_URI and
		// TO_PATH.
		i.putExtras(request);
		if (errorMessage != null) {
			i.putExtra(AudioCacheService.Extras.ERROR_MESSAGE, errorMessage);
		}
		broadcastManager.sendBroadcast(i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.Extras.FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.Extras.TO_PATH);
		// Missing extras give ERROR; a URI cancelled before its turn gives CANCELLED. remove
		// consumes the mark, so a later request for the same URI downloads normally.
		if (fromUri == null || toPath == null || cancelledUris.remove(fromUri)) {
			broadcast(fromUri == null || toPath == null ? "ERROR" : "CANCELLED", intent, null);
			return;
		}
		Cancellable task = new CancelFlag();
		currentTask = task;
		currentUri = fromUri;
		File file = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(AudioCacheService.Extras.ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.Extras.UNACCEPTABLE_MIME_TYPES);
			// Only the lowercased media type is compared, so "Audio/MPEG; charset=x" is checked as
			// "audio/mpeg".
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException(getString(R.string.unacceptable_download_type, type));
			}
			broadcast("DOWNLOADING", intent, null);
			// HttpURLConnection returns -1 here when the server sends no length, and that -1 is
			// passed on as TOTAL_BYTES.
			long total = connection.getContentLength();
			long loaded = 0;
			long lastProgress = 0;
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16384];
				// The flag is checked before each read, so a cancel takes effect after at most one
				// more 16 KB chunk.
				for (int n; !task.isCancelled() && (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					loaded += n;
					// lastProgress starts at 0, so the first chunk always sends PROGRESS; after
					// that at most one goes out per 250 ms.
					if (System.currentTimeMillis() - lastProgress > 250) {
						lastProgress = System.currentTimeMillis();
						Intent progress = new Intent(intent);
						progress.putExtra(AudioCacheService.Extras.PROGRESS_BYTES, loaded);
						progress.putExtra(AudioCacheService.Extras.TOTAL_BYTES, total);
						broadcast("PROGRESS", progress, null);
					}
				}
			}
			if (task.isCancelled()) {
				file.delete();
				broadcast("CANCELLED", intent, null);
			} else {
				broadcast("DOWNLOADED", intent, null);
			}
		} catch (IOException e) {
			// Removes any partial file so that a failed download leaves nothing at TO_PATH.
			file.delete();
			broadcast("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Clearing these makes a later CANCEL for this URI go to cancelledUris rather than to
			// a finished task.
			currentTask = null;
			currentUri = null;
		}
	}
}
