package com.solrivio.quran.uzbekmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page, /7.html, whose body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
	public interface DownloadCallback {
		void onInfo(ShoutcastInfo info);

		/** The page that came back, if any, and why it gave no status; onInfo(none()) follows. */
		default void onError(String html, int code) {
		}
	}

	/** The server answered with a page that is not the status line. */
	public static final int ERROR_NOT_STATUS = -1;
	/** The server could not be reached. */
	public static final int ERROR_UNREACHABLE = -2;
	/** The server answered with an HTTP error. */
	public static final int ERROR_HTTP = -3;

	private final DownloadCallback callback;
	private String html;
	private int code;

	public StreamInfoTask(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			// Only the first URL is used.
			URL stream = new URL(urls[0]);
			// Only the stream's protocol, host and port are kept; its path and query give way to
			// /7.html. A missing port (-1) means the protocol's default port.
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Shoutcast serves the status page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Each limit is 10,000 ms, so a silent server does not hold the task forever.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int status = connection.getResponseCode();
			// Error bodies come from the error stream so onError can still show them. That stream
			// can be null, hence the "" case.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			html = in != null ? read(in) : "";
			// Any status other than 200, including other 2xx and 3xx, counts as an HTTP error.
			if (status != HttpURLConnection.HTTP_OK) {
				code = ERROR_HTTP;
				return null;
			}
			ShoutcastInfo info = parse(html);
			// Code 0 means success.
			code = info != null ? 0 : ERROR_NOT_STATUS;
			return info;
		} catch (IOException e) {
			// Connection failures and timeouts both end up here.
			code = ERROR_UNREACHABLE;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** The status line's fields, or null when the page is not one. */
	static ShoutcastInfo parse(String page) {
		// Strips every tag, so "<body>5,1,10,100,7,128,Song, Part</body>" becomes
		// "5,1,10,100,7,128,Song, Part".
		String line = page.replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps commas inside the song title: field 6 here is "Song, Part".
		String[] fields = line.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			// Field order: current, status, peak, max, unique (stored as totalListeners), bitrate.
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.onlineStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.totalListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.description = fields[6].trim();
		return info;
	}

	/** A failed lookup is reported, then the track is shown without stream details. */
	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// A null info always has its code set by doInBackground.
		if (info != null) {
			callback.onInfo(info);
		} else {
			// Gets the page body ("" when there was none) and the code. onInfo follows either way,
			// so callers always get exactly one onInfo.
			callback.onError(html, code);
			callback.onInfo(ShoutcastInfo.none());
		}
	}
}
