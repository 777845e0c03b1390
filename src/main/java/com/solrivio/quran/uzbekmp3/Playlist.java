/*
 * Holds the ordered tracks, the index of the current one, and the repeat and shuffle modes, and
 * works out which index advance and previous move to. The play order is either 0..n-1 or a
 * shuffled permutation that is rebuilt when its size no longer matches the tracks.
 * PlaylistExpander builds a Playlist from resource arrays, putting each podcast feed's fetched
 * episodes in the feed's place. PlaylistLoader writes a Playlist to a private JSON file and reads
 * it back. Both helpers keep volatile state so another thread can poll progress, and both stop
 * early when cancelled.
 */
package com.solrivio.quran.uzbekmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, and the modes that say which track comes next.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistType { AUTOMATIC }

	/** Why the playlist moves on: the user asked, or the track ended by itself. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** The track type words of the track types array. */
	public static final String TYPE_ASSET = "asset";
	public static final String TYPE_FILE = "file";
	public static final String TYPE_STREAM = "stream";
	public static final String TYPE_PODCAST = "podcast";

	/** The folder under the app's assets that holds the bundled tracks. */
	public static final String ASSET_FOLDER = "audio";

	/**
	 * One Random is shared by every playlist's shuffle, so each order depends on all shuffles made
	 * since the last reset.
	 */
	private static Random random = new Random();

	public String id = "";
	public String title = "";
	public String creator = "";
	public String info = "";
	public String annotation = "";
	public String image = "";
	public String folder = ASSET_FOLDER;
	public String sourceName = "";
	public PlaylistType type = PlaylistType.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/** The shuffled play order: positions in it hold track indexes. */
	private List<Integer> order = new ArrayList<>();
	/**
	 * -1 means no current track. setCurrentIndex turns any index outside 0..size-1 into -1, and
	 * advance and previous only store entries of the play order.
	 */
	private int currentIndex = -1;

	/** Starts the shuffle orders of later playlists afresh. */
	public static void reset() {
		random = new Random();
	}

	/** True when one of the tracks is a podcast feed, to be expanded into its episodes. */
	public static boolean needsExpansion(Context context, int typesRes, int filesRes) {
		// Only the types array is scanned, so one "podcast" entry anywhere is enough to return
		// true.
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (TYPE_PODCAST.equals(type)) {
				return true;
			}
		}
		return false;
	}

	static AudioItem.Source sourceOf(String type) {
		if (TYPE_ASSET.equals(type)) {
			return AudioItem.Source.ASSET;
		} else if (TYPE_STREAM.equals(type)) {
			return AudioItem.Source.STREAM;
		} else if (TYPE_PODCAST.equals(type)) {
			return AudioItem.Source.PODCAST;
		}
		// Any other word, including "file", an empty string or a misspelling, maps to FILE.
		return AudioItem.Source.FILE;
	}

	public int size() {
		return items.size();
	}

	public boolean hasIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return hasIndex(index) ? items.get(index) : null;
	}

	public String getItemUrl(int index) {
		return hasIndex(index) ? items.get(index).url : "";
	}

	public boolean isPlayable(int index) {
		// A podcast entry still holds its feed URL rather than audio, so it is not playable.
		return hasIndex(index) && items.get(index).url.length() > 0
				&& items.get(index).source != AudioItem.Source.PODCAST;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = hasIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// When the same track appears twice, the first match wins.
			if (items.get(i).isSame(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/** The same playlist: the same id, whatever its tracks are now. */
	public boolean matches(Playlist other) {
		return other != null && id.equals(other.id);
	}

	public boolean isSameTracks(Playlist other) {
		// Tracks are compared pairwise by position, so the same tracks in a different order do not
		// match.
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSame(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean isEqual(Playlist other) {
		// The modes and the current index are not compared, only the id and the tracks in order.
		return other == this || (matches(other) && isSameTracks(other));
	}

	/** Makes a new play order that holds every track once. */
	public void shuffle() {
		// For example, three tracks give [0, 1, 2], which Collections.shuffle may turn into [2, 0,
		// 1].
		order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
	}

	private List<Integer> playOrder() {
		// A stored order is reused only under SHUFFLE and only while it has one entry per track.
		// Otherwise SHUFFLE rebuilds it, so adding tracks, or never having shuffled (order empty),
		// triggers a fresh permutation.
		if (shuffleMode == ShuffleMode.SEQUENTIAL || order.size() != items.size()) {
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				shuffle();
				return order;
			}
			// SEQUENTIAL builds a fresh identity list on each call and leaves the shuffled order
			// untouched.
			List<Integer> sequence = new ArrayList<>();
			for (int i = 0; i < items.size(); i++) {
				sequence.add(i);
			}
			return sequence;
		}
		return order;
	}

	/**
	 * Moves to the next track and tells whether there is one to play. A track that ends by itself
	 * is played again under ONE_TRACK; past the last track, ALL_TRACKS starts over and the other
	 * modes stop.
	 */
	public boolean advance(AdvanceReason reason) {
		// With no tracks, currentIndex is left as it was.
		if (items.isEmpty()) {
			return false;
		}
		// MANUAL moves ignore ONE_TRACK so the user can still skip. With no current track, the
		// repeat is not applied and the first track of the play order is chosen instead.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && hasIndex(currentIndex)) {
			return true;
		}
		List<Integer> sequence = playOrder();
		// With no current track, indexOf gives -1, so position 0 picks the first of the play
		// order. Example: order [2, 0, 1] with current 1 gives position 3, past the end.
		int position = sequence.indexOf(currentIndex) + 1;
		if (position >= sequence.size()) {
			// Past the end, currentIndex keeps the last track and false is returned, unless
			// ALL_TRACKS wraps to position 0 (track 2 in the example).
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = sequence.get(position);
		return true;
	}

	/** Moves to the track before; before the first, only ALL_TRACKS goes round to the last. */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		List<Integer> sequence = playOrder();
		int position = sequence.indexOf(currentIndex) - 1;
		if (!hasIndex(currentIndex)) {
			// With no current track, previous starts at the first of the play order, not the last.
			position = 0;
		} else if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			// For example, order [2, 0, 1] with current 2 wraps to track 1.
			position = sequence.size() - 1;
		}
		currentIndex = sequence.get(position);
		return true;
	}

	/**
	 * Builds a playlist from the four resource arrays (files, titles, descriptions, track types)
	 * or from a saved one, expanding each podcast feed into its episodes.
	 */
	public static class PlaylistExpander extends CancelFlag {
		public String id = "";
		public PlaylistType type = PlaylistType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String source = "";
		public String creator = "";
		public String info = "";
		public String annotation = "";
		public String image = "";
		public String title;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * These flags are volatile so another thread can poll isRunning and isPending while
		 * addTracks works.
		 */
		private volatile boolean running;
		private volatile boolean done;
		/**
		 * A feed read or parse error sets this, and build then returns null.
		 */
		private boolean failed;

		public PlaylistExpander(Context context) {
			// The app's label becomes the title, and the id stays empty.
			this("", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the arrays' tracks as they are, fetching nothing. */
		public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			String[] urls = resources.getStringArray(files);
			String[] names = resources.getStringArray(titles);
			String[] texts = resources.getStringArray(descriptions);
			String[] kinds = resources.getStringArray(types);
			// The files array sets the count. Shorter titles, descriptions or types arrays yield
			// empty strings, and an empty type maps to FILE. Podcast entries are kept as feed
			// items, not expanded.
			for (int i = 0; i < urls.length; i++) {
				tracks.add(new AudioItem(urls[i], at(names, i), at(texts, i), sourceOf(at(kinds, i))));
			}
			return this;
		}

		private static String at(String[] values, int index) {
			return index < values.length ? values[index] : "";
		}

		/** Adds the tracks, each podcast feed replaced by its episodes. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// The finally block sets done whether the loop ends normally, is cancelled or throws.
			running = true;
			try {
				// A cancel stops at the next entry. The tracks added so far remain, and build
				// still returns them, since only an exception sets failed.
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.Source source = sourceOf(at(types, i));
					if (source == AudioItem.Source.PODCAST) {
						// One feed adds zero or more episodes in its slot, so later track indexes
						// shift against the input arrays.
						tracks.addAll(fetchEpisodes(files[i]));
					} else {
						tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				// The first failing feed ends the loop, so later entries are not added.
				e.printStackTrace();
				failed = true;
			} finally {
				running = false;
				done = true;
			}
			return this;
		}

		/** Reads a podcast's RSS feed: each item's title, description and enclosure URL. */
		private List<AudioItem> fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException {
			List<AudioItem> episodes = new ArrayList<>();
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			try (InputStream in = connection.getInputStream()) {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect it from the feed.
				parser.setInput(in, null);
				String feedTitle = "";
				AudioItem episode = null;
				// isCancelled is checked on each event, so a cancel returns only the episodes
				// completed so far.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
					if (event == XmlPullParser.START_TAG) {
						String name = parser.getName();
						if ("item".equals(name)) {
							episode = new AudioItem("", "", "", AudioItem.Source.FILE);
							// Each title outside an item replaces feedTitle, so the album is the
							// last such title read before this item.
							episode.album = feedTitle;
						} else if ("enclosure".equals(name) && episode != null) {
							// This may be null when the enclosure has no url attribute. The check
							// at the item's end then drops the episode.
							episode.url = parser.getAttributeValue(null, "url");
						} else if ("title".equals(name) && episode == null) {
							feedTitle = parser.nextText();
						} else if ("title".equals(name)) {
							// This branch is reached only inside an item, because the branch above
							// handled the episode == null case.
							episode.title = parser.nextText();
						} else if ("description".equals(name) && episode != null) {
							episode.description = parser.nextText();
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && episode != null) {
						// Items without an enclosure URL are dropped, so a feed of text posts
						// yields an empty list.
						if (episode.url != null && episode.url.length() > 0) {
							episodes.add(episode);
						}
						episode = null;
					}
				}
			} finally {
				// This runs even when reading throws, after the try-with-resources has closed the
				// stream.
				connection.disconnect();
			}
			return episodes;
		}

		/** The playlist, or null when a feed could not be read. */
		public Playlist build() {
			// A failed expansion yields no playlist at all, not even the tracks gathered before
			// the error.
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.sourceName = source;
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.image = image;
			// folder is not copied and keeps ASSET_FOLDER, and currentIndex stays -1.
			playlist.items.addAll(tracks);
			return playlist;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			// This is true before addTracks starts. withResources alone leaves the expander
			// pending.
			return !running && !done;
		}
	}

	/**
	 * Saves a playlist, with the time of saving, as a JSON file in the app's files, and loads it
	 * back.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, INTERRUPTED }

		/**
		 * This is volatile so another thread can set CANCELLED, which load checks before each
		 * track.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isInterrupted() {
			return state == LoaderState.INTERRUPTED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		/**
		 * An interrupt takes precedence. A CANCELLED state is left as it is instead of becoming
		 * DONE.
		 */
		private void finish() {
			if (Thread.currentThread().isInterrupted()) {
				state = LoaderState.INTERRUPTED;
			} else if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		public void save(Context context, String fileName) throws IOException {
			// save needs the playlist given to the constructor or read by an earlier load.
			state = LoaderState.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("album", item.album)
							.put("artist", item.artist).put("year", item.year).put("source", item.source.name()));
				}
				JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
						.put("id", playlist.id).put("title", playlist.title).put("creator", playlist.creator)
						.put("info", playlist.info).put("annotation", playlist.annotation)
						.put("image", playlist.image).put("folder", playlist.folder)
						.put("sourceName", playlist.sourceName).put("type", playlist.type.name())
						.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of the same name.
				try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				finish();
			}
		}

		/** Reads the file; a missing file throws FileNotFoundException. */
		public void load(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (InputStream in = context.openFileInput(fileName)) {
					byte[] buffer = new byte[8192];
					// read returns -1 at the end of the stream. Because the buffer is never empty,
					// 0 does not occur and the loop ends only there.
					for (int n; (n = in.read(buffer)) > 0; ) {
						bytes.write(buffer, 0, n);
					}
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist loaded = new Playlist();
				// The timestamp is stored before the other keys are read, so it can change even
				// when the load then fails and the old playlist is kept.
				timestamp = json.getLong("timestamp");
				loaded.id = json.getString("id");
				loaded.title = json.getString("title");
				loaded.creator = json.getString("creator");
				loaded.info = json.getString("info");
				loaded.annotation = json.getString("annotation");
				loaded.image = json.getString("image");
				loaded.folder = json.getString("folder");
				loaded.sourceName = json.getString("sourceName");
				loaded.type = PlaylistType.valueOf(json.getString("type"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				// A cancel between tracks stops the loop, yet the partial playlist still replaces
				// the old one below.
				for (int i = 0; i < tracks.length() && state == LoaderState.RUNNING; i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("url"), track.getString("title"),
							track.getString("description"), AudioItem.Source.valueOf(track.getString("source")));
					item.album = track.getString("album");
					item.artist = track.getString("artist");
					item.year = track.getString("year");
					loaded.items.add(item);
				}
				// A saved index outside the tracks read becomes -1, which also happens when a
				// cancel cut the list short.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				// valueOf throws IllegalArgumentException on an unknown name, so a bad mode or
				// source fails the same way as malformed JSON.
				throw new IOException(e);
			} finally {
				finish();
			}
		}

		public Playlist createPlaylist(Context context) {
			// Returns the constructor's playlist or the last one loaded, or null if there is
			// neither.
			return playlist;
		}
	}
}
