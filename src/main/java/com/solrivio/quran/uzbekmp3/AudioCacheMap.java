/*
 * Keeps one CacheItem per URI in an access-ordered LinkedHashMap whose removeEldestEntry hook
 * drops the least recently used record once the cap is passed. Setters go through record(), which
 * creates a missing record, so setting anything on an unknown URI adds it; getters return
 * CacheItem.empty() instead of null. Access to the map is synchronized on this object, while
 * merge, save and load copy or fill under the lock in short steps and setState calls its listener
 * outside it. save and load use a JSON array of objects with uri, state, path, progress and
 * finished keys.
 */
package com.solrivio.quran.uzbekmp3;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's records, one per URI, kept in the order they were last used. It holds at most its
 * size; the oldest record beyond that is dropped and its downloaded file deleted. The records are
 * saved to and loaded from one file in the app's files.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String fromURI, String toPath, boolean successful);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Told by setState only when a URI's state actually changes, and called after the lock is
	 * released.
	 */
	public CacheConnection.StatusListener statusListener;
	public DeleteListener deleteListener;

	/**
	 * Access-ordered (third constructor argument true), so get and put both move a key to the most
	 * recent end; containsKey, used by contains, leaves the order alone.
	 */
	private final Map<String, CacheItem> items;
	/**
	 * Guarded by the synchronized createTempPath; it keeps two names made in the same millisecond
	 * apart.
	 */
	private long tempCount;

	public AudioCacheMap() {
		this(AudioCacheService.getDefaultCacheSize(), null);
	}

	public AudioCacheMap(final int size, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each insertion; here size is the constructor's cap, not the map's
				// size() method, so with a cap of 3 a fourth record makes size() 4 and the eldest
				// is removed.
				if (size() <= size) {
					return false;
				}
				CacheItem item = eldest.getValue();
				// Only a finished download with a recorded path has a file to delete; unfinished
				// records are dropped without touching disk.
				if (item.finished && item.path.length() > 0) {
					boolean deleted = new File(item.path).delete();
					// The listener is read from the outer field at eviction time, so one assigned
					// after construction is also told.
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), item.path, deleted);
					}
				}
				return true;
			}
		};
	}

	/** The downloads' folder: the app's cache folder, which Android gives as java.io.tmpdir. */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/** A path in the downloads' folder that no file has yet, named after the URI's last part. */
	public synchronized String createTempPath(String fromURI) {
		// A URI whose path ends in /b.mp3 gives the name b.mp3 and a candidate such as
		// <millis>_0_b.mp3; a URI with no path segments uses audio.
		String name = Uri.parse(fromURI).getLastPathSegment();
		if (name == null) {
			name = "audio";
		}
		File file;
		// Loops until no file has the candidate name; the file itself is not created here.
		do {
			file = new File(getDirectory(), System.currentTimeMillis() + "_" + (tempCount++) + "_" + name);
		} while (file.exists());
		return file.getAbsolutePath();
	}

	/**
	 * Not synchronized itself; every caller already holds the lock. Putting a new record can evict
	 * the eldest one through removeEldestEntry.
	 */
	private CacheItem record(String fromURI) {
		CacheItem item = items.get(fromURI);
		if (item == null) {
			item = new CacheItem();
			items.put(fromURI, item);
		}
		return item;
	}

	public synchronized boolean contains(String fromURI) {
		return fromURI != null && items.containsKey(fromURI);
	}

	public synchronized CacheItem getItem(String fromURI) {
		CacheItem item = items.get(fromURI);
		// Unknown or null URIs get CacheItem.empty(), so callers can read fields without a null
		// check.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String fromURI) {
		return getItem(fromURI).state;
	}

	public String getPath(String fromURI) {
		return getItem(fromURI).path;
	}

	public String getFileName(String fromURI) {
		return new File(getPath(fromURI)).getName();
	}

	public boolean isDownloaded(String fromURI) {
		return getItem(fromURI).finished;
	}

	public synchronized void setPath(String fromURI, String path) {
		// A null path is stored as empty, which removeEldestEntry treats as having no file.
		record(fromURI).path = path != null ? path : "";
	}

	public synchronized void setFinished(String fromURI, boolean finished) {
		record(fromURI).finished = finished;
	}

	public synchronized void setProgress(String fromURI, int progress) {
		record(fromURI).progress = progress;
	}

	public void setState(String fromURI, CacheItem.CacheState state) {
		boolean changed;
		synchronized (this) {
			CacheItem item = record(fromURI);
			// Compared before assigning, so setting the same state again fires no callback.
			changed = item.state != state;
			item.state = state;
		}
		if (changed && statusListener != null) {
			statusListener.onStatusChanged(fromURI, state);
		}
	}

	public void updateState(String fromURI, int progress, CacheItem.CacheState state) {
		// Progress is stored first, so a status listener already sees the new progress when the
		// state change is reported.
		setProgress(fromURI, progress);
		setState(fromURI, state);
	}

	/** Takes in the other map's records; where both hold a URI, the other's record wins. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		synchronized (other) {
			// The other map is copied under its own lock and the copy merged under this one, so
			// the two locks are never held together.
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// putAll inserts through the normal path, so merged records become most recently used
			// and may evict older ones past the cap; the CacheItem objects are shared with the
			// other map.
			items.putAll(copy);
		}
	}

	public void save(Context context, String fileName, Cancellable cancellable) throws IOException {
		List<Map.Entry<String, CacheItem>> entries;
		synchronized (this) {
			// The entries are copied under the lock and the JSON is built from the copy without
			// holding it.
			entries = new ArrayList<>(items.entrySet());
		}
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : entries) {
				// A cancel returns before anything is written, so an earlier file stays as it was.
				if (cancellable != null && cancellable.isCancelled()) {
					return;
				}
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("uri", entry.getKey())
						.put("state", item.state.name())
						.put("path", item.path)
						.put("progress", item.progress)
						.put("finished", item.finished));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any earlier file of the same name.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	/** Adds the records saved in the file; a missing file throws FileNotFoundException. */
	public void load(Context context, String fileName, Cancellable cancellable) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			byte[] buffer = new byte[8192];
			// Reads until the stream reports no more bytes.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
		}
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				if (cancellable != null && cancellable.isCancelled()) {
					return;
				}
				JSONObject object = array.getJSONObject(i);
				synchronized (this) {
					// Each record is filled under the lock one at a time through record(), so
					// loaded URIs join in file order and the cap can evict while loading.
					CacheItem item = record(object.getString("uri"));
					// An unknown state name makes valueOf throw IllegalArgumentException, which
					// becomes an IOException like malformed JSON; records read before the bad one
					// stay in the map.
					item.state = CacheItem.CacheState.valueOf(object.getString("state"));
					item.path = object.getString("path");
					item.progress = object.getInt("progress");
					item.finished = object.getBoolean("finished");
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
