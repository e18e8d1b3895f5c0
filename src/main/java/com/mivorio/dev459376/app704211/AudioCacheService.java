/*
 * Keeps an in-memory table of remote audio URIs and their cached-file state, and drives separate
 * download, save and load services through intents. download() either reports an existing complete
 * file right away or queues a FileDownloader job. FileDownloaderReceiver then turns that service's
 * broadcasts into status changes on the table and re-broadcasts them under AudioCache actions.
 * requestFile, startSave and startLoad switch the whole table between named cache files: the file
 * currently loaded is saved first, and the saver's result starts the pending load. When the loader
 * replies, its parcelled map replaces the table. onCreate registers the three receivers; onDestroy
 * unregisters them, saves the loaded file and nulls the table, after which the delegating
 * accessors return neutral values.
 */
package com.mivorio.dev459376.app704211;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev459376.app704211.CacheItem.CacheStatus;
import com.mivorio.dev459376.app704211.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private boolean saving;
	private boolean loading;
	/**
	 * Name of the cache file whose contents are held in cache; empty means nothing has been
	 * loaded, so requestFile loads directly instead of saving first.
	 */
	private String loadedFile = "";
	private String savingFile;
	private String loadingFile;
	/**
	 * File asked for while a different one is loaded; the saver receiver loads it once the save of
	 * the current file ends in any way.
	 */
	private String pendingFile = "";
	/**
	 * Replaced wholesale when a load result arrives and set to null in onDestroy, which is why
	 * every delegating method checks it.
	 */
	private CacheStore cache = new AudioCacheMap();
	private CacheListener listener;
	private final Handler handler = new Handler();

	/**
	 * The CacheStore methods here and further down forward to cache; once it is null they return
	 * an empty item, an empty string, false, -1 or NONE, or do nothing.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheFolder() {
		return cache != null ? cache.getCacheFolder() : "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		// Receives status changes through the forwarding wrapper attached to cache in onCreate and
		// again after each load.
		this.listener = listener;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	@Override
	public final void setProgressStatus(String uri, int progress, CacheStatus status) {
		if (cache != null) {
			cache.setProgressStatus(uri, progress, status);
		}
	}

	@Override
	public final void setStatus(String uri, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setPath(String uri, String path) {
		if (cache != null) {
			cache.setPath(uri, path);
		}
	}

	@Override
	public final void setComplete(String uri, boolean complete) {
		if (cache != null) {
			cache.setComplete(uri, complete);
		}
	}

	/**
	 * Returns true when the file is already cached or a download was queued, and false for a null
	 * or empty uri, a null cache, or no connectivity. With overwrite false, an entry marked
	 * complete whose file exists becomes READY and gets an ALREADY_IN_CACHE broadcast without
	 * touching the network. A complete entry whose file is gone falls through to a new download.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		boolean result = true;

		if (cache != null && uri != null && uri.length() > 0) {

			if (!overwrite && cache.isComplete(uri)) {
				String path = cache.getPath(uri);
				if (new File(path).exists()) {
					cache.setStatus(uri, CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", uri);
					intent.putExtra("com.mivorio.dev459376.app704211.extra.TO_PATH", path);
					intent.putExtra("com.mivorio.dev459376.app704211.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return result;
				}
			}

			// Connectivity gates only the network path, so the cached-file shortcut above still
			// returns true while offline.
			if (Connectivity.isAvailable()) {
				cache.setStatus(uri, CacheStatus.QUEUED);
				// The folder must exist before the downloader writes into it; mkdirs does nothing
				// when the folder is already there.
				new File(cache.getCacheFolder()).mkdirs();
				String path = cache.getTempPath(uri);
				// The entry's path is set to the temp path before the job starts, and that same
				// value is sent as TO_PATH.
				cache.setPath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev459376.app704211.extra.TO_PATH", cache.getPath(uri));
				intent.putExtra("com.mivorio.dev459376.app704211.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev459376.app704211.extra.AUTOPLAY", autoplay);
				// The downloader always receives OVERWRITE false; the overwrite argument only
				// decides whether the cached-file shortcut is skipped.
				intent.putExtra("com.mivorio.dev459376.app704211.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev459376.app704211.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(intent);
				return result;
			}
		}

		return false;
	}

	/**
	 * Generic error notice with an empty FILE extra, used when no specific message is available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev459376.app704211.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastStatus(String uri, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name string.
		intent.putExtra("com.mivorio.dev459376.app704211.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev459376.app704211.extra.FILE", uri);
		sendBroadcast(intent);
	}

	@Override
	public final boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}

	@Override
	public final boolean isComplete(String uri) {
		return cache != null ? cache.isComplete(uri) : false;
	}

	@Override
	public final int getProgress(String uri) {
		return cache != null ? cache.getProgress(uri) : -1;
	}

	@Override
	public final CacheStatus getStatus(String uri) {
		return cache != null ? cache.getStatus(uri) : CacheStatus.NONE;
	}

	@Override
	public final String getPath(String uri) {
		return cache != null ? cache.getPath(uri) : "";
	}

	@Override
	public final String getFileName(String uri) {
		return cache != null ? cache.getFileName(uri) : "";
	}

	@Override
	public final String getTempPath(String uri) {
		return cache != null ? cache.getTempPath(uri) : "";
	}

	/**
	 * Handles only URIs already present in cache. Events for other URIs are ignored, including
	 * ones whose entry vanished when a load replaced the table.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev459376.app704211.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// The downloading of a file has begun
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				// cache is used here without a null check; onDestroy unregisters this receiver
				// before it nulls cache.
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String path = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.TO_PATH");
					cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.mivorio.dev459376.app704211.extra.TO_PATH", path);
					sendBroadcast(broadcast);
				}
			}

			if ("com.mivorio.dev459376.app704211.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// The downloading of a file has been completed
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String path = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.TO_PATH");
					// Completion is set before the status so that whatever observes the DOWNLOADED
					// status already finds the entry complete.
					cache.setComplete(fromUri, true);
					cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev459376.app704211.extra.AUTOPLAY", false);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.DOWNLOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", fromUri);
					broadcast.putExtra("com.mivorio.dev459376.app704211.extra.TO_PATH", path);
					broadcast.putExtra("com.mivorio.dev459376.app704211.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcast);
				}
			} else if ("com.mivorio.dev459376.app704211.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// The downloading of a file has been cancelled
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			} else if ("com.mivorio.dev459376.app704211.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheStatus.ERROR);
					// A non-empty message from the downloader is forwarded in the FILE extra;
					// otherwise broadcastError sends an empty FILE.
					String error = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.ERROR_MESSAGE");

					if (error != null && error.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev459376.app704211.extra.FILE", error);
						sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Reacts only to results for savingFile. SAVED, CANCELLED and ERROR all clear the saving state
	 * and start the pending load, so a requested switch of file goes ahead even if the save
	 * failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev459376.app704211.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev459376.app704211.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					saving = false;
					savingFile = "";
					// startLoad clears pendingFile itself when it starts that file; the assignment
					// after it also clears it when startLoad skipped, for example because the same
					// file is already loading.
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev459376.app704211.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev459376.app704211.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						startLoad(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Reacts only to results for loadingFile. CANCELLED and ERROR leave loadedFile and cache as
	 * they were, so the previous table stays in use.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev459376.app704211.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					// Recording the loaded name makes the next requestFile for another file save
					// this one first.
					loadedFile = filename;
					// The parcelled map replaces the table outright, so earlier entries and the
					// old listener are dropped; the new map has no listener until the wrapper is
					// attached below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev459376.app704211.extra.AUDIO_CACHE");
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String uri, CacheStatus status) {
							broadcastStatus(uri, status);
							if (listener != null) {
								listener.onStatusChanged(uri, status);
							}
						}
					});
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev459376.app704211.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev459376.app704211.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev459376.app704211.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Parcels the whole current table to AudioCacheSaver. Nothing happens for a null or empty
	 * name, a null cache, or a save of the same name already in flight. A different name starts a
	 * new save and takes over savingFile, so results for the earlier name are then ignored.
	 */
	final void startSave(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.mivorio.dev459376.app704211.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.mivorio.dev459376.app704211.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}

	/**
	 * Unlike a save, a load sends only the file name; the table arrives later in the LOADED
	 * broadcast.
	 */
	final void startLoad(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev459376.app704211.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * filename must not be null; an empty name is ignored. Example: with "a.dat" loaded,
	 * requesting "b.dat" sets pendingFile to "b.dat" and saves "a.dat", and SAVED for "a.dat" then
	 * loads "b.dat". Requesting "a.dat" again only clears any pending request.
	 */
	public final void requestFile(String filename) {
		if (filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				startLoad(filename);
			} else if (!filename.equals(this.loadedFile)) {
				this.pendingFile = filename;
				startSave(loadedFile);
			} else {
				this.pendingFile = "";
			}
		}
	}

	/**
	 * Only an entry in DOWNLOADING status produces a CANCEL intent to FileDownloader; QUEUED and
	 * every other status are left untouched here.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheStatus status = cache.getStatus(uri);
			if (status != CacheStatus.QUEUED) {
				if (status == CacheStatus.DOWNLOADING) {
					// Downloading has already started
					Intent intent = new Intent("com.mivorio.dev459376.app704211.FileDownloader.action.CANCEL", null,
							getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", uri);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns false unless cache exists, uri is non-empty, connectivity is available and the entry
	 * is complete. Otherwise it returns true at once, even for an empty path, while the outcome of
	 * the asynchronous delete arrives as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String uri) {
		boolean result = true;

		if (cache != null && uri != null && uri.length() > 0 && Connectivity.isAvailable() && cache.isComplete(uri)) {

			final String path = cache.getPath(uri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					new FileDeleteTask(new DeleteCallback() {
						@Override
						public void onDeleted(boolean didDelete) {
							if (didDelete) {
								// The cache is null once the service is destroyed.
								if (cache != null) {
									cache.setComplete(uri, false);
									cache.setStatus(uri, CacheStatus.READY);
								}
								Intent intent = new Intent();
								intent.setAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.mivorio.dev459376.app704211.extra.FROM_URI", uri);
								intent.putExtra("com.mivorio.dev459376.app704211.extra.TO_PATH", path);
								sendBroadcast(intent);
							} else {
								// The message names the path and goes in ERROR_MESSAGE, with the
								// uri in FILE; download errors instead carry their message in
								// FILE.
								String message = getString(R.string.unable_to_delete_file, path);
								Intent intent = new Intent();
								intent.setAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("com.mivorio.dev459376.app704211.extra.ERROR_MESSAGE", message);
								intent.putExtra("com.mivorio.dev459376.app704211.extra.FILE", uri);
								sendBroadcast(intent);
							}
						}
					}).execute(path);
				} else {
					// The file is already gone, so the entry is only reset and no broadcast is
					// sent.
					cache.setComplete(uri, false);
					cache.setStatus(uri, CacheStatus.READY);
				}
			}

		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Shared by the saver and loader receivers for their CANCELLED results.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev459376.app704211.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev459376.app704211.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// A null cache or the shared AudioCacheMap.EMPTY instance is swapped for a fresh map
		// before a listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Each status change becomes a STATUS_CHANGE broadcast and is also passed to the external
		// listener; the loader receiver attaches the same wrapper to each newly loaded map.
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String uri, CacheStatus status) {
				broadcastStatus(uri, status);
				if (listener != null) {
					listener.onStatusChanged(uri, status);
				}
			}
		});
		// The null checks register each receiver only once, and the saving and loading state is
		// reset alongside its receiver.
		if (downloaderReceiver == null) {
			IntentFilter mainFilter = new IntentFilter("com.mivorio.dev459376.app704211.FileDownloader.broadcast.DOWNLOADED");
			mainFilter.addAction("com.mivorio.dev459376.app704211.FileDownloader.broadcast.DOWNLOADING");
			mainFilter.addAction("com.mivorio.dev459376.app704211.FileDownloader.broadcast.CANCELLED");
			mainFilter.addAction("com.mivorio.dev459376.app704211.FileDownloader.broadcast.ERROR");
			mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerPrivateReceiver(downloaderReceiver, mainFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter mainFilter = new IntentFilter("com.mivorio.dev459376.app704211.AudioCacheSaver.broadcast.SAVED");
			mainFilter.addAction("com.mivorio.dev459376.app704211.AudioCacheSaver.broadcast.CANCELLED");
			mainFilter.addAction("com.mivorio.dev459376.app704211.AudioCacheSaver.broadcast.ERROR");
			mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerPrivateReceiver(saverReceiver, mainFilter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter mainFilter = new IntentFilter("com.mivorio.dev459376.app704211.AudioCacheLoader.broadcast.LOADED");
			mainFilter.addAction("com.mivorio.dev459376.app704211.AudioCacheLoader.broadcast.CANCELLED");
			mainFilter.addAction("com.mivorio.dev459376.app704211.AudioCacheLoader.broadcast.ERROR");
			mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerPrivateReceiver(loaderReceiver, mainFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * From API 33 the receiver is registered as not exported, so broadcasts from other apps do not
	 * reach it; earlier versions use the plain overload.
	 */
	private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// Clearing savingFile here keeps the startSave below from skipping a file whose save was
		// still in flight.
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// Must run before cache is nulled, since startSave does nothing without a cache. The saver
		// receiver is already gone, so this save's result is not observed; an empty loadedFile
		// saves nothing.
		startSave(loadedFile);

		if (cache != null) {
			cache.setListener(null);
		}

		cache = null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent must be non-null and carry an action. START and SET_ITEM do nothing beyond
		// starting the service.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev459376.app704211.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev459376.app704211.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// Save and load both fall back to the same default file name when the extra is
				// missing or empty.
				filename = "com.mivorio.dev459376.app704211_cache.dat";
			}
			startSave(filename);
		} else if (action.equals("com.mivorio.dev459376.app704211.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev459376.app704211_cache.dat";
			}
			startLoad(filename);
		} else if (action.equals("com.mivorio.dev459376.app704211.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev459376.app704211.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev459376.app704211.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev459376.app704211.extra.AUTOPLAY", false);
			// The return value is dropped, so a refused download shows only as the absence of any
			// broadcast.
			download(from, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev459376.app704211.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FROM_URI");
			deleteCachedFile(from);
		}
		// The system will not recreate the service after killing it unless intents are still
		// pending.
		return Service.START_NOT_STICKY;
	}
}
