/*
 * Turns a MediaMetadataRetriever whose data source is already set into a TrackInfo. Releasing the
 * retriever is a separate call, so callers run read first and release after, as FileInfoTask does
 * in its finally block.
 */
package com.solrivio.quran.uzbekmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album, year, genre and duration tags from a retriever whose source is set, and releases it.
 */
class MetadataReader {
	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
		info.duration = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
		// Duration alone does not count. When title, artist, album, year and genre are all empty,
		// read returns null even if a duration was found.
		boolean none = info.title.isEmpty() && info.artist.isEmpty() && info.album.isEmpty() && info.year.isEmpty()
				&& info.genre.isEmpty();
		return none ? null : info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException ignored) {
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// extractMetadata gives null for a missing key, and that becomes "", so the isEmpty checks
		// in read never see null.
		return value != null ? value.trim() : "";
	}
}
