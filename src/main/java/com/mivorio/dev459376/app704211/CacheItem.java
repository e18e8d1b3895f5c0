/*
 * Holds the cache state of one audio url as plain public fields, with an enum of statuses whose
 * labels come from string resources.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;

/**
 * The cache entry of one audio url: where its file is, whether the download finished, the playback
 * position and its cache or playback status.
 */
public class CacheItem {
	public String url;
	/**
	 * Empty until a path is set; progress and complete start at 0 and false.
	 */
	public String path = "";
	public boolean complete;
	public int progress;
	public CacheStatus status = CacheStatus.NONE;

	CacheItem(String url) {
		this.url = url;
	}

	/**
	 * A new item for no url, as returned when there is no cache.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}

	public enum CacheStatus {
		NONE(R.string.cache_status_none),
		READY(R.string.cache_status_ready),
		QUEUED(R.string.cache_status_queued),
		DOWNLOADING(R.string.cache_status_downloading),
		DOWNLOADED(R.string.cache_status_downloaded),
		CANCELLED(R.string.cache_status_cancelled),
		ERROR(R.string.cache_status_error),
		STOPPED(R.string.cache_status_stopped),
		STREAMING(R.string.cache_status_streaming),
		PLAYING(R.string.cache_status_playing),
		PAUSED(R.string.cache_status_paused);

		private final int labelId;

		CacheStatus(int labelId) {
			this.labelId = labelId;
		}

		/**
		 * Resolves the label through the given context, so the text follows the current locale.
		 */
		public String getLabel(Context c) {
			return c.getString(labelId);
		}
	}
}
