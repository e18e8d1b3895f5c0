/*
 * Two play modes; a stored value no longer matches a constant once that constant is renamed.
 */
package com.mivorio.dev459376.app704211;

/**
 * How an episode is played: streamed from the web, or downloaded into the cache first. Stored by
 * name() in the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
