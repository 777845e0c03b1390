/*
 * Reads the tags of one local path or http(s) URL in doInBackground, then passes the TrackInfo to
 * the callback in onPostExecute. That TrackInfo is null when the source fails to open or has no
 * text tags.
 */
package com.solrivio.quran.uzbekmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file or URL.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	public FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String url = urls[0];
			// Network URLs go through the overload that takes a header map, which is empty here.
			// Anything else is opened as a path.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			return MetadataReader.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			MetadataReader.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
