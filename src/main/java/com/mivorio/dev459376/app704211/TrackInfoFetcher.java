/*
 * Fetches a stream server's status page in the background and turns it into a StreamStatus for a
 * Listener. doInBackground derives the page URL from the stream URL in params[0], reads at most
 * about MAX_CHARS characters, and hands the text to parse. parse cuts out the body and splits it
 * into fields. Any I/O error, a non-200 answer or an unparsable body becomes a null result, and
 * onPostExecute passes that result to the listener unchanged.
 */
package com.mivorio.dev459376.app704211;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page of a live stream's server. The page is the one that SHOUTcast-style
 * servers give at /7.html on the stream's host and port, a single line inside the body:
 * "currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,title", e.g.
 * {@code <html><body>12,1,40,100,9,128,Artist - Song</body></html>}. The title may hold commas.
 */
public class TrackInfoFetcher extends BaseLoadTask<String, StreamStatus> {

	/**
	 * Receives the parsed status; null when the page could not be fetched or read.
	 */
	public interface Listener {
		void onStatusLoaded(StreamStatus status);
	}

	/**
	 * Declares a callback for a track's tags and for an error given as a message with a numeric
	 * code.
	 */
	public interface TrackLoadListener {
		void onTrackLoaded(TrackInfo info);
		void onError(String message, int code);
	}

	/**
	 * More than a status line needs; a server that answers with the stream itself is cut off here.
	 */
	private static final int MAX_CHARS = 8192;

	private final Listener listener;

	public TrackInfoFetcher(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamStatus doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(params[0]);
			// Keeps only the protocol, host and port of the stream URL. A URL with no explicit
			// port gives -1 here, which makes the new URL use the protocol's default port.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// These servers give the status page only to browsers, other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any non-200 answer is treated as no status. The finally block still disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			StringBuilder html = new StringBuilder();
			// The page is decoded as UTF-8 whatever charset the server declares.
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				char[] buffer = new char[1024];
				int n;
				// The length is checked before each 1024-char read, so the text can reach up to
				// MAX_CHARS + 1023 characters. If a cut falls before the closing body tag, parse
				// gives null.
				while (html.length() < MAX_CHARS && (n = reader.read(buffer)) != -1)
					html.append(buffer, 0, n);
			} finally {
				reader.close();
			}
			return parse(html.toString());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(StreamStatus status) {
		listener.onStatusLoaded(status);
	}

	/**
	 * Returns null when the body does not hold the seven comma-separated fields.
	 */
	static StreamStatus parse(String html) {
		// The tags are found in a lower-cased copy so that BODY or Body also match. The substring
		// is then taken from the original text so the title keeps its case.
		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// Fails when either tag is absent or the closing tag comes before the opening one.
		if (start < 0 || end < start)
			return null;
		// A limit of 7 keeps later commas in the title: "12,1,40,100,9,128,A, B" gives the title
		// "A, B".
		String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
		// Six or fewer fields, for example a body of "12,1,40", gives null.
		if (fields.length < 7)
			return null;
		try {
			StreamStatus status = new StreamStatus();
			status.currentListeners = Integer.parseInt(fields[0].trim());
			status.online = Integer.parseInt(fields[1].trim());
			status.peakListeners = Integer.parseInt(fields[2].trim());
			status.maxListeners = Integer.parseInt(fields[3].trim());
			status.uniqueListeners = Integer.parseInt(fields[4].trim());
			status.bitrate = Integer.parseInt(fields[5].trim());
			status.title = fields[6].trim();
			return status;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
