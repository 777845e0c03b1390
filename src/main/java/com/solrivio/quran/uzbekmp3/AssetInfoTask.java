/*
 * Reads the metadata tags of a bundled asset on a background thread and hands the resulting
 * TrackInfo, or null when reading throws, to the callback on the main thread.
 */
package com.solrivio.quran.uzbekmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		AssetFileDescriptor afd = assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the asset's own slice of the file is read, since an asset descriptor can point
			// into a larger file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return MetadataReader.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever is released and the descriptor closed whether reading succeeded or
			// not.
			MetadataReader.release(retriever);
			try {
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
