/*
 * Reads and updates cache entries by url, one field at a time, and registers the listener that is
 * told of status changes.
 */
package com.mivorio.dev459376.app704211;

/**
 * The audio cache: one CacheItem per url. AudioCacheService overrides every method, so this
 * interface holds exactly the methods it forwards.
 */
public interface CacheStore {
	CacheItem getItem(String url);

	String getCacheFolder();

	void setListener(CacheListener listener);

	void setProgress(String url, int progress);

	/**
	 * Sets progress and status in one call, for updates that change both.
	 */
	void setProgressStatus(String url, int progress, CacheItem.CacheStatus status);

	void setStatus(String url, CacheItem.CacheStatus status);

	void setPath(String url, String path);

	void setComplete(String url, boolean complete);

	boolean contains(String url);

	boolean isComplete(String url);

	int getProgress(String url);

	CacheItem.CacheStatus getStatus(String url);

	String getPath(String url);

	String getFileName(String url);

	String getTempPath(String url);
}
