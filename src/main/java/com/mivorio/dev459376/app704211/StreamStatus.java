/*
 * Holds one parsed status line of a stream server in package-visible fields, plus one shared empty
 * instance that stands for "no status".
 */
package com.mivorio.dev459376.app704211;

/**
 * Status of a live stream's server: whether the source is online, listener counts, the bitrate
 * in kbit/s and the title now playing.
 */
public class StreamStatus {
	private static final StreamStatus EMPTY = new StreamStatus();

	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	/**
	 * Starts as an empty string rather than null, so getTitle gives "" for a status whose title
	 * was never set.
	 */
	String title = "";

	/**
	 * One shared instance, which callers recognise by identity as "no status".
	 */
	static StreamStatus empty() {
		return EMPTY;
	}

	String getTitle() {
		return title;
	}
}
