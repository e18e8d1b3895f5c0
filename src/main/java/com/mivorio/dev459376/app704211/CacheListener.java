/*
 * Receives status changes of cache items; it is registered through CacheStore.setListener.
 */
package com.mivorio.dev459376.app704211;

public interface CacheListener {
	/**
	 * Called when the status of the url's item changes.
	 */
	void onStatusChanged(String url, CacheItem.CacheStatus status);
}
