/*
 * Names the states of the playlist manager's load, expand and save jobs, plus freshness and
 * not-found results.
 */
package com.mivorio.dev459376.app704211;

/**
 * The state of the playlist manager's last job, persisted by name() and sent as the STATUS extra.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	CANCELLED_LOADING,
	ERROR_LOADING,
	EXPANDING,
	CANCELLED_EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	STALE,
	FRESH,
	NOT_FOUND
}
