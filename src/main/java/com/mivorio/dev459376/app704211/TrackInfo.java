/*
 * Copies the title, artist, album and year tags of an audio file out of a MediaMetadataRetriever
 * into a plain holder with public fields.
 */
package com.mivorio.dev459376.app704211;

import android.media.MediaMetadataRetriever;

/**
 * ID3-style tags of one audio file. A missing tag is null.
 */
public class TrackInfo {
	public String title;
	public String artist;
	public String album;
	/**
	 * Kept as the string the retriever returns, not parsed into a number.
	 */
	public String year;

	/**
	 * Reads the tags from a retriever whose data source is already set.
	 */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		// Each key is read separately, so one absent tag leaves the others filled.
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
