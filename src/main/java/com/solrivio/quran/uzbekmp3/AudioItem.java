package com.solrivio.quran.uzbekmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where its audio is, what it is called, and what kind of source it is.
 */
public class AudioItem implements Parcelable {
	public enum Source {
		/** Bundled audio under the app's assets, in the playlist's folder. */
		ASSET,
		/** A remote audio file. */
		FILE,
		/** A live stream. */
		STREAM,
		/** A podcast feed, expanded into its episodes. */
		PODCAST;

		/**
		 * Only a stream counts as live. Live items are never cached or set as ringtones.
		 */
		public boolean isLive() {
			return this == STREAM;
		}
	}

	public String url;
	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	public Source source;

	public AudioItem(String url, String title, String description, Source source) {
		// Nulls become "", so isSame's equals calls never meet a null string.
		this.url = url != null ? url : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.source = source;
	}

	public static AudioItem empty() {
		// The empty item reports Source.FILE, so it counts as cacheable.
		return new AudioItem("", "", "", Source.FILE);
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** Only a remote audio file can be downloaded to the cache. */
	public boolean isCacheable() {
		return source == Source.FILE;
	}

	/** True when the url names a remote resource that others can open too. */
	public boolean isNamed() {
		// Assets never count as named, even when their url starts with http.
		return !isAsset() && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isSame(AudioItem other) {
		// Description, album, artist and year are not compared.
		return other != null && url.equals(other.url) && title.equals(other.title) && source == other.source;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and an item do not.
		return a == b || (a != null && a.isSame(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order is fixed, and createFromParcel reads the same indexes back, so a new field
		// must be added at both ends. source must not be null here.
		out.writeStringArray(new String[] {url, title, description, album, artist, year, source.name()});
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] values = in.createStringArray();
			// valueOf fails on a source name it does not know.
			AudioItem item = new AudioItem(values[0], values[1], values[2], Source.valueOf(values[6]));
			item.album = values[3];
			item.artist = values[4];
			item.year = values[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
