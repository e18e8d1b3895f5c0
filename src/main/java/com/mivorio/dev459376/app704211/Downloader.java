/*
 * Opens HTTP connections with timeouts and headers, checks a response's media type against a list,
 * and streams a response body into a file with progress reports and cancellation. A connection
 * from openConnection goes to download, which disconnects it in every case. Any type check with
 * hasUnacceptableType must therefore come before download.
 */
package com.mivorio.dev459376.app704211;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP download helpers for FileDownloader.
 */
public final class Downloader {

	private Downloader() {
	}

	public interface ProgressCallback {
		/**
		 * Called after each buffer with the bytes read so far. Returning true cancels the download.
		 */
		boolean onProgress(long bytesRead);

		/**
		 * Called once before reading, with the content length (0 when unknown).
		 */
		void onBytesRead(long contentLength);
	}

	/**
	 * An unconnected HTTP connection to url, with the Accept header (when not null) and the extra
	 * request headers (may be null).
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> extraHeaders,
			int connectTimeoutMs, int readTimeoutMs) throws IOException {
		// openConnection does not connect yet, so the timeouts and request properties set below
		// still take effect; a url whose connection is not HTTP fails the cast with
		// ClassCastException.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		// Extra headers are set after Accept, and setRequestProperty replaces an earlier value, so
		// an "Accept" key here wins over acceptHeader.
		if (extraHeaders != null) {
			for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return connection;
	}

	/**
	 * True when the response's media type (the Content-Type without its parameters) is one of
	 * mimeTypes, ignoring case. A response without a Content-Type is acceptable.
	 */
	public static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String contentType = connection.getContentType();
		if (contentType != null) {
			// "audio/mpeg; charset=UTF-8" gives "audio/mpeg".
			String mediaType = contentType.split(";")[0].trim();
			for (String mimeType : mimeTypes) {
				if (mediaType.equalsIgnoreCase(mimeType)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes the response body into target. An HTTP status of 400 or more throws
	 * FileNotFoundException. The callback gets onBytesRead(content length, 0 when unknown) once,
	 * then onProgress(bytes so far) after each buffer; the download stops early when onProgress
	 * returns true. A cancelled or failed download deletes its partial file, so that a later
	 * download does not take it for the whole one.
	 */
	public static void download(HttpURLConnection connection, File target, ProgressCallback callback) throws IOException {
		try {
			// Reading the response code sends the request. A failure here or the status throw
			// happens before target is opened, so an existing file there is left as it was, and
			// the outer finally still disconnects.
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new FileNotFoundException("HTTP " + status + ": " + connection.getURL());
			}
			// getContentLength gives -1 when the length is unknown or larger than
			// Integer.MAX_VALUE, and that becomes 0.
			callback.onBytesRead(Math.max(connection.getContentLength(), 0));
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				long bytesRead = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					bytesRead += n;
					// Returning here skips complete = true, so the inner finally deletes the
					// partial file.
					if (callback.onProgress(bytesRead)) {
						return;
					}
				}
				complete = true;
			} finally {
				if (!complete) {
					target.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
