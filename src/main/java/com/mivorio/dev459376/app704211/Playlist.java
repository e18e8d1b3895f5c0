/*
 * Holds a podcast episode list with a cursor into it and the play modes, together with three
 * helpers that produce it. PlaylistBuilder turns parallel resource arrays into items, downloading
 * any FEED row as RSS and reading it with a pull parser. PlaylistFile saves a playlist as JSON
 * text and reads it back, and the Playlist(PlaylistFile, Context) constructor copies what load
 * read into a new instance. PlaylistExpander wraps an item list the caller already has. The
 * builder and the file each carry a volatile state field that another thread sets to cancel, and
 * their long loops check it between steps.
 */
package com.mivorio.dev459376.app704211;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The episode list with its cursor (the current index) and play modes. Identity is the id
 * (isSameAs), not equals.
 */
public class Playlist {
	private static final String TAG = "Playlist";

	public enum Shuffle { SEQUENTIAL, SHUFFLE }

	public enum Repeat { OFF, ONE_TRACK, ALL_TRACKS }

	public enum UpdateMode { MANUAL }

	/** MANUAL is the user's "next"; AUTOMATIC is the end of a track, where repeatMode applies. */
	public enum Advance { MANUAL, AUTOMATIC }

	/** Whether the track arrays hold a feed row; null until first asked. */
	private static volatile Boolean expandable;

	/**
	 * Compared by isSameAs; two playlists whose ids are null never count as the same, not even
	 * with each other.
	 */
	public String id;
	/** The address the playlist comes from (the second argument of PlaylistBuilder). */
	public String sourceUrl;
	public String title;
	public String description;
	public String subtitle;
	public String language;
	/** The episode-screen class that owns the list. */
	public String itemClassName;
	/** The asset folder that ASSET item urls are relative to. */
	public String folder;
	/** A copy of the service's playback state. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public Shuffle shuffle = Shuffle.SEQUENTIAL;
	public UpdateMode updateMode;
	public Repeat repeatMode = Repeat.OFF;
	/** When the items were built, in ms. */
	public long updateTime;
	/**
	 * Builders append to this list; the file constructor and PlaylistExpander.build assign another
	 * list object to this field instead of copying it, so later changes through either reference
	 * show in both.
	 */
	public List<AudioItem> items = new ArrayList<>();

	/**
	 * -1 means no current item; getItem turns any out-of-range value into null, so an index left
	 * over after the list shrinks reads as no item rather than throwing.
	 */
	private int currentIndex = -1;

	/**
	 * Only the nested builders and the file loader create empty instances and then fill the public
	 * fields.
	 */
	private Playlist() {
	}

	/** Builds the playlist that file.load read. */
	public Playlist(PlaylistFile file, Context context) {
		// file.playlist is only set once load has parsed the whole file, so this needs a file
		// whose load got that far.
		Playlist p = file.playlist;
		id = p.id;
		sourceUrl = p.sourceUrl;
		title = p.title;
		description = p.description;
		subtitle = p.subtitle;
		language = p.language;
		itemClassName = p.itemClassName;
		folder = p.folder;
		shuffle = p.shuffle;
		updateMode = p.updateMode;
		repeatMode = p.repeatMode;
		updateTime = p.updateTime;
		items = p.items;
		currentIndex = p.currentIndex;
	}

	/** True when a row of R.array.Podcast27557_track_types names a feed; kept until clearCache. */
	public static boolean isExpandable(Context context) {
		// The volatile field is read once into a local, so a clearCache running between the check
		// and the return cannot make this return null; two threads may both compute it, and they
		// store the same answer.
		Boolean result = expandable;
		if (result == null) {
			result = Boolean.FALSE;
			// Any one matching row makes the answer true; the loop keeps going, but the result
			// cannot change back.
			for (String type : context.getResources().getStringArray(R.array.Podcast27557_track_types)) {
				if (AudioItem.Kind.FEED.name().equals(type)) {
					result = Boolean.TRUE;
				}
			}
			expandable = result;
		}
		return result;
	}

	public static void clearCache() {
		// The next isExpandable call reads the resource array again.
		expandable = null;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** -1 when there is no current item. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// There is no range check: any value is kept, and getCurrentItem returns null for one
		// outside the list.
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isActive(int index) {
		return index == currentIndex;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public int indexOf(String url) {
		for (int i = 0; i < items.size(); i++) {
			// When urls repeat, the first match wins; -1 when none match.
			if (ObjectUtils.equal(url, items.get(i).url)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** Moves back one item; from the first item or from none it wraps to the last. */
	public void previous() {
		// With 3 items, index 0 or -1 becomes 2 and index 2 becomes 1; an empty list always resets
		// to -1.
		if (items.isEmpty()) {
			currentIndex = -1;
		} else if (currentIndex <= 0) {
			currentIndex = items.size() - 1;
		} else {
			currentIndex--;
		}
	}

	/**
	 * MANUAL moves on one item, wrapping to the first after the last. AUTOMATIC follows
	 * repeatMode: ONE_TRACK stays, ALL_TRACKS wraps, OFF goes to -1 (no item) past the last.
	 */
	public void advance(Advance how) {
		if (items.isEmpty()) {
			currentIndex = -1;
			return;
		}
		// Starting from -1 this gives 0, so the first advance after no item picks the first one.
		int next = currentIndex + 1;
		// ONE_TRACK on AUTOMATIC leaves the index untouched, even when it is -1.
		if (how == Advance.AUTOMATIC && repeatMode == Repeat.ONE_TRACK) {
			return;
		}
		// With 3 items and index 2, next is 3: AUTOMATIC with repeat OFF ends at -1, while MANUAL,
		// or AUTOMATIC with ALL_TRACKS, wraps to 0.
		if (next >= items.size()) {
			next = (how == Advance.AUTOMATIC && repeatMode == Repeat.OFF) ? -1 : 0;
		}
		currentIndex = next;
	}

	/**
	 * Turns the track arrays into a playlist. A FEED row is downloaded and its items become REMOTE
	 * episodes; other rows become items as they are. build() runs on a worker thread while
	 * cancel() may come from the main thread.
	 */
	public static class PlaylistBuilder {
		public enum PlaylistBuilderState { BUILDING, CANCELLED }

		/**
		 * Namespace of the itunes: elements read in parseFeed; plain RSS elements have no
		 * namespace at all.
		 */
		private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";
		/**
		 * Used as both the connect and the read timeout of each feed download.
		 */
		private static final int TIMEOUT_MILLIS = 30000;

		private final String id;
		private final String sourceUrl;

		/** Start values of the channel fields; a feed row replaces them with its own. */
		public String title;
		public String description;
		public String subtitle;
		public String language;

		/**
		 * Volatile so that a cancel from another thread is seen by the loops in build and
		 * parseFeed.
		 */
		public volatile PlaylistBuilderState state = PlaylistBuilderState.BUILDING;

		/**
		 * Parallel arrays in which index i of each describes one row; build needs all four set and
		 * of equal length, so setArrays must be called first.
		 */
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;

		public PlaylistBuilder(String id, String sourceUrl) {
			this.id = id;
			this.sourceUrl = sourceUrl;
		}

		public PlaylistBuilder setArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		public void cancel() {
			state = PlaylistBuilderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistBuilderState.CANCELLED;
		}

		/**
		 * Returns null when cancelled, when the arrays differ in length, or when a feed cannot be
		 * fetched or parsed.
		 */
		public Playlist build() {
			if (files.length != titles.length || files.length != descriptions.length || files.length != trackTypes.length) {
				return null;
			}

			// Channel fields start from the builder's public fields; readFeed overwrites those
			// that a feed supplies, and with several feed rows the last feed to supply a field
			// wins.
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.sourceUrl = sourceUrl;
			playlist.title = title;
			playlist.description = description;
			playlist.subtitle = subtitle;
			playlist.language = language;

			for (int i = 0; i < files.length; i++) {
				// Checked before each row, so a cancel stops any further downloads; parseFeed
				// checks again on every parser event.
				if (isCancelled()) {
					return null;
				}
				// The row's type name must match an AudioItem.Kind constant exactly; otherwise
				// valueOf throws IllegalArgumentException, which build does not catch.
				AudioItem.Kind kind = AudioItem.Kind.valueOf(trackTypes[i]);
				if (kind == AudioItem.Kind.FEED) {
					try {
						// The title and description entries of a feed row are not used; the feed's
						// items are appended in document order after the items from earlier rows.
						readFeed(files[i], playlist);
					} catch (IOException | XmlPullParserException e) {
						Log.w(TAG, "Cannot read feed " + files[i], e);
						// One failing feed discards the whole playlist, including rows already
						// built.
						return null;
					}
				} else {
					AudioItem.Builder itemBuilder = new AudioItem.Builder();
					itemBuilder.file = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					itemBuilder.kind = kind;
					playlist.items.add(itemBuilder.build());
				}
			}
			// A cancel during the last feed makes parseFeed return early with only some items, so
			// this check turns that case into null.
			if (isCancelled()) {
				return null;
			}

			// Stamped only on success, and this becomes updateTime.
			playlist.updateTime = System.currentTimeMillis();
			return playlist;
		}

		/** Fetches an RSS 2.0 feed and adds its channel fields and items to the playlist. */
		private void readFeed(String address, Playlist playlist) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				// Any status other than 200 fails the whole build through the IOException path.
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + address);
				}
				InputStream in = new BufferedInputStream(connection.getInputStream());
				try {
					XmlPullParser parser = Xml.newPullParser();
					// Namespace processing lets getNamespace tell plain RSS elements (no
					// namespace) from itunes ones.
					parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
					// A null encoding lets the parser take it from the XML declaration.
					parser.setInput(in, null);
					parseFeed(parser, playlist);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Depths: rss 1, channel 2, channel fields and item 3, item fields 4. Deeper elements (such
		 * as image/title) are skipped. Stops early when cancelled; build() then returns null.
		 */
		private void parseFeed(XmlPullParser parser, Playlist playlist) throws IOException, XmlPullParserException {
			// Non-null while inside an item element; it decides whether depth-3 channel fields or
			// depth-4 item fields are read.
			AudioItem.Builder item = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (isCancelled()) {
					return;
				}
				if (event == XmlPullParser.START_TAG) {
					String ns = parser.getNamespace();
					String name = parser.getName();
					int depth = parser.getDepth();
					boolean rss = XmlPullParser.NO_NAMESPACE.equals(ns);
					boolean itunes = ITUNES_NS.equals(ns);
					// Depth-3 children count as channel fields only outside an item, so an item's
					// own title at depth 4 never replaces the channel title.
					if (depth == 3 && item == null) {
						if (rss && "item".equals(name)) {
							item = new AudioItem.Builder();
							item.kind = AudioItem.Kind.REMOTE;
						} else if (rss && "title".equals(name)) {
							playlist.title = readText(parser);
						} else if (rss && "description".equals(name)) {
							playlist.description = readText(parser);
						} else if (rss && "language".equals(name)) {
							playlist.language = readText(parser);
						} else if (itunes && "subtitle".equals(name)) {
							playlist.subtitle = readText(parser);
						}
					} else if (depth == 4 && item != null) {
						if (rss && "enclosure".equals(name)) {
							// An item with no enclosure leaves file unset in the builder.
							item.file = parser.getAttributeValue(null, "url");
						} else if (rss && "title".equals(name)) {
							item.title = readText(parser);
						} else if (rss && "description".equals(name)) {
							item.description = readText(parser);
						} else if (rss && "pubDate".equals(name)) {
							item.date = readText(parser);
						} else if (itunes && "author".equals(name)) {
							item.artist = readText(parser);
						} else if (itunes && "duration".equals(name)) {
							item.duration = parseDuration(readText(parser));
						}
					}
				} else if (event == XmlPullParser.END_TAG && item != null && parser.getDepth() == 3) {
					playlist.items.add(item.build());
					item = null;
				}
				// readText has already moved the parser onto the field's END_TAG, so next()
				// continues after it.
				event = parser.next();
			}
		}

		/** The text of the current element (CDATA included, nested tags dropped); ends on its END_TAG. */
		private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
			StringBuilder text = new StringBuilder();
			// Starts at 1 because the element's START_TAG was already consumed; nested tags raise
			// and lower it. For example, title containing "A", then b containing "B", gives "AB".
			int depth = 1;
			while (depth > 0) {
				int event = parser.next();
				if (event == XmlPullParser.TEXT) {
					text.append(parser.getText());
				} else if (event == XmlPullParser.START_TAG) {
					depth++;
				} else if (event == XmlPullParser.END_TAG) {
					depth--;
				} else if (event == XmlPullParser.END_DOCUMENT) {
					throw new XmlPullParserException("Unexpected end of document");
				}
			}
			return text.toString().trim();
		}

		/** itunes:duration as "SS", "MM:SS" or "HH:MM:SS" in seconds; 0 when unreadable. */
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				// Each part multiplies the running total by 60 and adds itself: "1:02:03" gives
				// (1*60+2)*60+3 = 3723, and "90" gives 90.
				for (String part : text.split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				// A non-numeric part gives 0, and so does an empty string, which splits into one
				// empty part.
				return 0;
			}
			return seconds;
		}
	}

	/**
	 * The playlist saved as JSON text (write) and read back (load). The manager sets state from
	 * the main thread to cancel.
	 */
	public static class PlaylistFile {
		public enum PlaylistFileState { LOADING, SAVING, COMPLETE, CANCELLED, ERROR }

		/**
		 * Volatile because the manager may set CANCELLED from another thread while load runs.
		 */
		public volatile PlaylistFileState state;
		/** When the file was written, in ms. */
		public long timestamp;

		/** The playlist to save, or the one load read. */
		private Playlist playlist;

		/** For loading. */
		public PlaylistFile() {
			state = PlaylistFileState.LOADING;
		}

		/** For saving. */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
			state = PlaylistFileState.SAVING;
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		/**
		 * Reads the app's private file. A missing file throws FileNotFoundException; a file that is
		 * not a playlist sets state ERROR.
		 */
		public void load(Context context, String filename) throws IOException {
			// A missing file and any read error reach the caller as IOException; only bad content
			// sets ERROR.
			InputStream in = context.openFileInput(filename);
			String text;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				// Decoded as UTF-8 to match the bytes that write produces.
				text = bytes.toString("UTF-8");
			} finally {
				in.close();
			}

			try {
				JSONObject json = new JSONObject(text);
				Playlist p = new Playlist();
				// Text fields missing from the file come back null through getString, while
				// updateTime, currentIndex, items, duration and timestamp are required, and a
				// missing one throws JSONException.
				p.id = getString(json, "id");
				p.sourceUrl = getString(json, "sourceUrl");
				p.title = getString(json, "title");
				p.description = getString(json, "description");
				p.subtitle = getString(json, "subtitle");
				p.language = getString(json, "language");
				p.itemClassName = getString(json, "itemClassName");
				p.folder = getString(json, "folder");
				String shuffle = getString(json, "shuffle");
				// A missing shuffle, update or repeat mode stays null here instead of taking the
				// SEQUENTIAL and OFF defaults of a new Playlist; an unknown name throws
				// IllegalArgumentException and ends in ERROR.
				p.shuffle = shuffle != null ? Shuffle.valueOf(shuffle) : null;
				String updateMode = getString(json, "updateMode");
				p.updateMode = updateMode != null ? UpdateMode.valueOf(updateMode) : null;
				String repeatMode = getString(json, "repeatMode");
				p.repeatMode = repeatMode != null ? Repeat.valueOf(repeatMode) : null;
				p.updateTime = json.getLong("updateTime");
				p.currentIndex = json.getInt("currentIndex");
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					AudioItem.Builder item = new AudioItem.Builder();
					// Saved from item.url under "url" and handed back to the builder as file.
					item.file = getString(o, "url");
					item.title = getString(o, "title");
					item.description = getString(o, "description");
					item.date = getString(o, "date");
					item.artist = getString(o, "artist");
					item.album = getString(o, "album");
					item.duration = o.getInt("duration");
					String kind = getString(o, "kind");
					item.kind = kind != null ? AudioItem.Kind.valueOf(kind) : null;
					p.items.add(item.build());
				}
				timestamp = json.getLong("timestamp");
				// Assigned only after every field has parsed, so a failed parse never exposes a
				// half-read playlist.
				playlist = p;
				// A cancel that arrived while parsing is kept; otherwise the load is COMPLETE.
				if (state != PlaylistFileState.CANCELLED) {
					state = PlaylistFileState.COMPLETE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				Log.w(TAG, "Not a playlist file: " + filename, e);
				// ERROR replaces any state, CANCELLED included.
				state = PlaylistFileState.ERROR;
			}
		}

		/** Writes the playlist as UTF-8 JSON text, stamped with the current time. */
		public void write(DataOutputStream out) throws IOException {
			// Set before the JSON is built, so the saved timestamp and this field agree.
			timestamp = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				// Needs the saving constructor; with the loading one, playlist is null until a
				// load succeeds.
				json.put("id", playlist.id);
				json.put("sourceUrl", playlist.sourceUrl);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("subtitle", playlist.subtitle);
				json.put("language", playlist.language);
				json.put("itemClassName", playlist.itemClassName);
				json.put("folder", playlist.folder);
				// Enums are stored by name() to match the valueOf calls in load; a null enum drops
				// the key, and load reads that back as null.
				json.put("shuffle", playlist.shuffle != null ? playlist.shuffle.name() : null);
				json.put("updateMode", playlist.updateMode != null ? playlist.updateMode.name() : null);
				json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
				json.put("updateTime", playlist.updateTime);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject o = new JSONObject();
					o.put("url", item.url);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("date", item.date);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("duration", item.duration);
					o.put("kind", item.kind != null ? item.kind.name() : null);
					items.put(o);
				}
				json.put("items", items);
				// Raw UTF-8 bytes with no length prefix, so load can decode the whole file as one
				// string.
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				// Wrapped so that callers deal with a single IOException type.
				throw new IOException(e);
			}
		}

		/** A missing key stands for null (JSONObject.put drops null values). */
		private static String getString(JSONObject json, String key) throws JSONException {
			return json.isNull(key) ? null : json.getString(key);
		}
	}

	/**
	 * Turns items the caller has collected (or none) into a playlist, with no download.
	 */
	public static class PlaylistExpander {
		public enum State { STARTED, CANCELLED, FINISHED }

		public String id;
		public State state;
		public List<AudioItem> items;
		/** Becomes the playlist's updateTime. */
		public long timestamp;
		public UpdateMode updateMode;
		public Shuffle shuffle;
		public Repeat repeat;
		public String itemClassName;

		/** The context is not needed to build; the callers pass their activity. */
		public PlaylistExpander(Context context) {
		}

		public Playlist build() {
			// Only the fields below are set; title, description, subtitle, language, sourceUrl and
			// folder stay null, and the cursor starts at -1.
			Playlist playlist = new Playlist();
			playlist.id = id;
			// Null items keep the new empty list, so size() is 0 rather than failing.
			if (items != null) {
				playlist.items = items;
			}
			playlist.updateTime = timestamp;
			playlist.updateMode = updateMode;
			// A null shuffle or repeat here replaces the SEQUENTIAL and OFF defaults with null.
			playlist.shuffle = shuffle;
			playlist.repeatMode = repeat;
			playlist.itemClassName = itemClassName;
			return playlist;
		}
	}
}
