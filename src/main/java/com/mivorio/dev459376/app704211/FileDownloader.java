/*
 * Runs file downloads one intent at a time on the IntentService worker thread and reports each
 * stage as a broadcast. onHandleIntent reads the source URI, target path and options from the
 * extras. download then fetches through Downloader while a DownloadCallback relays progress, and
 * the outcome becomes a DOWNLOADED, CANCELLED or ERROR broadcast. Cancel requests arrive in
 * onStartCommand on the main thread and skip the queue. They reach the worker through the volatile
 * cancelRequested flag and the shared callback's cancelled flag, which Downloader gets back from
 * each onProgress call.
 */
package com.mivorio.dev459376.app704211;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Actions of the broadcasts this service sends, each with CATEGORY_DEFAULT and the source URI;
	 * ACTION_CANCEL is the one action it receives, as a start command.
	 */
	public static final String ACTION_DOWNLOADING = "com.mivorio.dev459376.app704211.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_PROGRESS = "com.mivorio.dev459376.app704211.FileDownloader.broadcast.PROGRESS";
	public static final String ACTION_DOWNLOADED = "com.mivorio.dev459376.app704211.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_CANCELLED = "com.mivorio.dev459376.app704211.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_ERROR = "com.mivorio.dev459376.app704211.FileDownloader.broadcast.ERROR";
	public static final String ACTION_CANCEL = "com.mivorio.dev459376.app704211.FileDownloader.action.CANCEL";
	/**
	 * Extra keys shared by incoming requests and outgoing broadcasts; in broadcasts TO_PATH holds
	 * the resolved absolute file path.
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev459376.app704211.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev459376.app704211.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev459376.app704211.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev459376.app704211.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev459376.app704211.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev459376.app704211.extra.ERROR_MESSAGE";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev459376.app704211.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev459376.app704211.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev459376.app704211.extra.AUTOPLAY";
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Callback of the latest download, null until the first one starts; set on the worker thread
	 * and read on the main thread to forward a cancel.
	 */
	DownloadCallback callback;
	
	@Override
	public void onDestroy() {
		// Flags a cancel so that a running transfer sees it through the callback at its next
		// onProgress call.
		cancelRequested = true;
		if (callback != null)
			callback.cancelled = true;
		super.onDestroy();
	}

	private volatile boolean cancelRequested;
	private volatile String currentUri;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so an existing file is replaced unless the sender passes
		// false.
		boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		if (currentUri != null && toPath != null) {
			
			File file = download(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overWrite);
			
			// A cancel wins over any result. file is null after an I/O error, which download has
			// already broadcast, so in that case nothing more is sent here.
			if (cancelRequested) {
				broadcastCancelled(currentUri);
			} else if (file != null) {
				boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				broadcastDownloadComplete(currentUri, file.getAbsolutePath(), autoPlay);
			}
		
		} else {
			
			// Reached when the URI or the path is missing; the URI sent with the error may
			// therefore be null.
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				
				if (action.equals(ACTION_CANCEL)) {
					String uri = intent.getStringExtra(EXTRA_FROM_URI);
					// A null URI cancels whatever is running. An empty URI matches nothing. Any
					// other URI cancels only when it equals the current download. A download under
					// way reports its cancel from the worker, once.
					if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
						cancelRequested = true;
						if (callback != null)
							callback.cancelled = true;
						else
							broadcastCancelled(currentUri);
						stopSelf();
					}
					// Not queued: onHandleIntent would take it for a download without a target.
					return START_NOT_STICKY;
				}
				
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private File download(String currentUri, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overWrite) {
		
		File file = null;
		
		if (currentUri != null && toPath != null) {
			
			// toPath may name a file or a directory; for a directory the name is guessed from the
			// URI, e.g. a URI ending in song.mp3 gives dir/song.mp3.
			file = new File(toPath);

			if (file.isDirectory()) {
				String fileName = URLUtil.guessFileName(currentUri, null, null);
				if (fileName == null) {
					throw new IllegalArgumentException(
							getString(R.string.unable_to_determine_filename));
				}
				file = new File(file, fileName);
			}
			
			// With overWrite false and the file already present, nothing is fetched and the
			// existing file is returned, which onHandleIntent then reports as downloaded.
			if (overWrite || !file.exists()) {
				
				WifiManager.WifiLock wifiLock = null;
				
				try {
					
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
					if (wifiLock != null) {
						// Not reference counted, so the single release in finally drops the lock
						// however the transfer ends.
						wifiLock.setReferenceCounted(false);
						try {
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}

					String filePath = file.getAbsolutePath();
					
					// Announces the start with the resolved path before any connection is made.
					Intent intent = new Intent();
					intent.setAction(ACTION_DOWNLOADING);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI, currentUri);
					intent.putExtra(EXTRA_TO_PATH, filePath);
					sendBroadcast(intent);

					// Publishing the callback before connecting lets a cancel from onStartCommand
					// set its flag instead of broadcasting CANCELLED itself, so only the worker
					// reports it.
					callback = new DownloadCallback(currentUri);
					
					if (currentUri == null)
						throw new IllegalArgumentException("spec cannot be null");

					HttpURLConnection connection = Downloader.openConnection(currentUri, acceptHeader, null, 30000, 60000);

					if (connection != null) {

						// The rejection is thrown as an IOException subtype, so it ends in the
						// ERROR broadcast below carrying this message.
						if (unacceptableMimeTypes != null && Downloader.hasUnacceptableType(connection, unacceptableMimeTypes))
							throw new FileNotFoundException("Unacceptable content-type.");

						Downloader.download(connection, file, callback);
					}
					
				} catch (IOException e) {
					
					// Each I/O failure, including the content-type rejection, yields one ERROR
					// broadcast and a null result.
					e.printStackTrace();
					broadcastError(currentUri, e.getMessage());
					return null;
					
				} finally {
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}

			}
			
		}
		
		return file;
	}

	/**
	 * Downloader calls onBytesRead once with the content length (0 when unknown), then onProgress
	 * with the bytes read so far after each buffer. onProgress returns the cancel flag to Downloader.
	 */
	private final class DownloadCallback implements Downloader.ProgressCallback {
		
		private String fromUri;
		/**
		 * Sum of the onBytesRead arguments: the content length, since Downloader reports it once
		 * (0 when unknown). Sent as TOTAL_BYTES.
		 */
		private long totalBytes;
		/**
		 * Volatile because onStartCommand and onDestroy set it on the main thread while the worker
		 * reads it in onProgress.
		 */
		volatile boolean cancelled;

		DownloadCallback(String uri) {
			fromUri = uri;
		}
		
		@Override
		public final boolean onProgress(long bytesRead) {
			// Once cancelled, no further PROGRESS broadcasts are sent for this download.
			if (!cancelled)
				broadcastProgress(fromUri, bytesRead, totalBytes);
			return cancelled;
		}

		@Override
		public final void onBytesRead(long contentLength) {
			totalBytes += contentLength;
		}
	}
	
	/**
	 * TO_PATH here is the resolved absolute path, which differs from the requested one when that
	 * named a directory.
	 */
	private void broadcastDownloadComplete(String fromUri, String toPath, boolean autoPlay) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		sendBroadcast(intent);
	}
	
	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
	
	private void broadcastError(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
	
	/**
	 * Sent after each buffer, so receivers get many of these; TOTAL_BYTES is 0 when the length is
	 * unknown.
	 */
	private void broadcastProgress(String uri, long progress, long total) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
		intent.putExtra(EXTRA_TOTAL_BYTES, total);
		sendBroadcast(intent);
	}
}
