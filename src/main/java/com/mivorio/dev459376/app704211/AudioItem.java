/*
 * Holds one playlist entry's url, text fields, duration and Kind. An entry comes only from Builder
 * or a Parcel, since the constructor is private. The kind decides how AudioService finds the
 * source: isRemote covers both downloadable files and streams, isDownloadable only the former, and
 * a FEED row or an empty url counts as unavailable. Sameness is judged two ways: isSameItem
 * compares urls only, while equals and hashCode also compare title and kind.
 */
package com.mivorio.dev459376.app704211;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a playlist: an episode, a bundled asset, a local file, a live stream, or a feed row
 * that expansion replaces by the feed's episodes.
 */
public class AudioItem implements Parcelable {
	/**
	 * The names are the values of R.array.Podcast27557_track_types. REMOTE is a downloadable file
	 * on the web, ASSET a file under the app's assets (relative to Playlist.folder), LOCAL a file
	 * path on the device, STREAM a live stream, FEED an RSS feed.
	 */
	public enum Kind {
		/**
		 * Names are matched as text, both in the parcel and against the track types array, so
		 * renaming a constant breaks both.
		 */
		REMOTE, ASSET, LOCAL, STREAM, FEED;

		public boolean isStream() {
			return this == STREAM;
		}
	}

	public static class Builder {
		public String file;
		public String title;
		public String description;
		public String date;
		public String artist;
		public String album;
		public int duration;
		public Kind kind;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			// The builder's file becomes the item's url; unset fields stay null, with duration 0.
			item.url = file;
			item.title = title;
			item.description = description;
			item.date = date;
			item.artist = artist;
			item.album = album;
			item.duration = duration;
			item.kind = kind;
			return item;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();
	static {
		// A non-null empty url and a REMOTE kind let callers use empty() without null checks, and
		// isUnavailable is true for it.
		EMPTY.url = "";
		EMPTY.kind = Kind.REMOTE;
	}

	public String url;
	public String title;
	public String description;
	/** The feed's pubDate text, parsed with DateParser where shown. */
	public String date;
	public String artist;
	public String album;
	/** In seconds; 0 when unknown. */
	public int duration;
	public Kind kind;

	private AudioItem() {
	}

	/** One shared instance standing for "no item". */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isLocal() {
		return kind == Kind.LOCAL;
	}

	public boolean isAsset() {
		return kind == Kind.ASSET;
	}

	public boolean isRemote() {
		return kind == Kind.REMOTE || kind == Kind.STREAM;
	}

	public boolean isDownloadable() {
		return kind == Kind.REMOTE;
	}

	public boolean isUnavailable() {
		return url == null || url.length() == 0 || kind == Kind.FEED;
	}

	public boolean isSameItem(AudioItem other) {
		// Matches on url alone, so two items with one address but different titles count as the
		// same track.
		return other != null && ObjectUtils.equal(url, other.url);
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// Two nulls are the same; a null and a non-null item are not, in either order.
		return a == null ? b == null : a.isSameItem(b);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// Description, date, artist, album and duration are ignored, so items differing only there
		// are equal; hashCode uses the same three fields to stay consistent.
		return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title) && kind == other.kind;
	}

	@Override
	public int hashCode() {
		int result = url != null ? url.hashCode() : 0;
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (kind != null ? kind.hashCode() : 0);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The reader must read in exactly this order: six strings, an int, then the kind's name.
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(date);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeInt(duration);
		// A null kind is written as a null string and read back as null without calling valueOf.
		dest.writeString(kind != null ? kind.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.url = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.date = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.duration = in.readInt();
			String kindName = in.readString();
			item.kind = kindName != null ? Kind.valueOf(kindName) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
