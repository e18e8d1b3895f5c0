/*
 * Keeps one CacheItem per url in insertion order and implements the CacheStore calls used for
 * playback and downloads. Setters create an item on first use through obtain, while getters fall
 * back to the shared empty item without adding one. A status change notifies the listener only
 * when the value really changes. The same fields are written twice, as JSON for the saved file and
 * as a Parcel for intents, and both readers rebuild items in the same order.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev459376.app704211.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache, url -> CacheItem. It travels as a Parcelable to AudioCacheSaver and back
 * from AudioCacheLoader, which store it as JSON (toJson/fromJson). The listener is not carried.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * A LinkedHashMap keeps the order in which urls were first seen, for toJson, writeToParcel and
	 * the readers alike; a duplicate url read back replaces the earlier item in its original
	 * place.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * The url's item, created when absent.
	 */
	private CacheItem obtain(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			items.put(url, item);
		}
		return item;
	}

	/**
	 * Returns CacheItem.empty() for an unknown url.
	 */
	@Override
	public CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		// Unlike obtain, a lookup never adds an entry, so contains stays false for urls that were
		// only read.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheFolder() {
		// Relies on MivorioApplication.appContext being non-null when this is called.
		Context context = MivorioApplication.appContext;
		File dir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is unavailable, so the internal
		// files directory is used instead; "podcast_cache" goes under whichever was chosen.
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return new File(dir, "podcast_cache").getAbsolutePath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String url, int progress) {
		obtain(url).progress = progress;
	}

	@Override
	public void setProgressStatus(String url, int progress, CacheStatus status) {
		obtain(url).progress = progress;
		// Progress is stored before the status change, so a listener notified by setStatus reads
		// the new progress.
		setStatus(url, status);
	}

	@Override
	public void setStatus(String url, CacheStatus status) {
		CacheItem item = obtain(url);
		// Setting the status it already has does nothing, so repeated calls with one status fire
		// the listener only once.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(url, status);
			}
		}
	}

	@Override
	public void setPath(String url, String path) {
		obtain(url).path = path;
	}

	@Override
	public void setComplete(String url, boolean complete) {
		obtain(url).complete = complete;
	}

	@Override
	public boolean contains(String url) {
		return items.containsKey(url);
	}

	@Override
	public boolean isComplete(String url) {
		return getItem(url).complete;
	}

	@Override
	public int getProgress(String url) {
		return getItem(url).progress;
	}

	@Override
	public CacheStatus getStatus(String url) {
		return getItem(url).status;
	}

	@Override
	public String getPath(String url) {
		return getItem(url).path;
	}

	/**
	 * The name guessed from the url, prefixed with the url's hash so that equal names from
	 * different urls do not collide.
	 */
	@Override
	public String getFileName(String url) {
		// For a url whose hashCode is 255 and whose guessed name is "ep1.mp3" this gives
		// "ff_ep1.mp3"; toHexString prints a negative hash as eight unsigned hex digits.
		return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
	}

	@Override
	public String getTempPath(String url) {
		// Joins with "/" and does not check or create the folder.
		return getCacheFolder() + "/" + getFileName(url);
	}

	/**
	 * A JSON array with one object per item: url, path, complete, progress, status (a name). A null
	 * path or status is left out.
	 */
	String toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (CacheItem item : items.values()) {
			JSONObject object = new JSONObject();
			object.put("url", item.url);
			// JSONObject.put with a null value removes the key, which is how a null path or status
			// is left out.
			object.put("path", item.path);
			object.put("complete", item.complete);
			object.put("progress", item.progress);
			object.put("status", item.status != null ? item.status.name() : null);
			array.put(object);
		}
		return array.toString();
	}

	static AudioCacheMap fromJson(String json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem(object.getString("url"));
			// optString with a null fallback restores a missing path as null. complete and
			// progress are required, and getBoolean or getInt throws JSONException when either is
			// absent.
			item.path = object.optString("path", null);
			item.complete = object.getBoolean("complete");
			item.progress = object.getInt("progress");
			// valueOf throws IllegalArgumentException for a name that is not a CacheStatus
			// constant.
			item.status = object.has("status") ? CacheStatus.valueOf(object.getString("status")) : null;
			map.items.put(item.url, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count goes first so createFromParcel knows how many items to read; a Parcel has no
		// field names, so the field order below must match the reader exactly.
		dest.writeInt(items.size());
		for (CacheItem item : items.values()) {
			dest.writeString(item.url);
			dest.writeString(item.path);
			// Stored as int 1 or 0; the reader treats any non-zero value as true.
			dest.writeInt(item.complete ? 1 : 0);
			dest.writeInt(item.progress);
			dest.writeString(item.status != null ? item.status.name() : null);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Counts down from the written size, so a size of 0 yields an empty map.
			for (int i = in.readInt(); i > 0; i--) {
				CacheItem item = new CacheItem(in.readString());
				item.path = in.readString();
				item.complete = in.readInt() != 0;
				item.progress = in.readInt();
				String status = in.readString();
				item.status = status != null ? CacheStatus.valueOf(status) : null;
				map.items.put(item.url, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
