/*
 * A plain holder of three public strings, which start null.
 */
package com.mivorio.dev459376.app704211;

/**
 * Title, artist and album found for one playlist track.
 */
public class PlaylistTrackResult {
	public String title;
	public String artist;
	public String album;
}
