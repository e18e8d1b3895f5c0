/*
 * Handles one request per intent. save picks the folder and the media store flag for the requested
 * type, opens the item's audio through open and copies it with copy; onHandleIntent then makes the
 * returned uri the default sound. On Android 10 and later the copy goes through a media store
 * insert with a relative path, while earlier versions write the file directly and register its
 * path. Any IOException or RuntimeException along the way becomes an ERROR broadcast, so each
 * request gets exactly one reply.
 */
package com.mivorio.dev459376.app704211;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies one playlist item's audio (an asset under the playlist folder, a local file or a file
 * on the web) into the shared Ringtones, Notifications or Alarms folder, registers it with the
 * media store and makes it the default sound of that type. Every request is answered with
 * RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev459376.app704211.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev459376.app704211.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev459376.app704211.SetRingtoneService.RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = "com.mivorio.dev459376.app704211.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.mivorio.dev459376.app704211.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type reads as -1, which save rejects, so the request ends in ERROR.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

		// Starts as ERROR and becomes RINGTONE_SET only after the default uri has been set.
		String action = ACTION_ERROR;
		try {
			Uri uri = save(item, folder, type);
			// Reached only when save has returned a uri.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			action = ACTION_RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}

		// setPackage limits the reply to this app, and the default category matches receivers
		// whose filters declare it.
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	/**
	 * Returns the media store uri of the copy. An unknown type throws IllegalArgumentException.
	 */
	private Uri save(AudioItem item, String folder, int type) throws IOException {
		String directory;
		String column;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				column = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		// An item url ending in /ep1.mp3 gives the name ep1.mp3; the extension then decides the
		// MIME type, with audio/mpeg as the fallback when none is found.
		String name = URLUtil.guessFileName(item.url, null, null);
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Flags the row as a ringtone, notification or alarm, according to the column chosen
		// above.
		values.put(column, true);

		ContentResolver resolver = getContentResolver();
		// Opened before any file or row is created, so a source that cannot be opened leaves
		// nothing behind.
		InputStream in = open(item, folder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 on, shared media is written through the media store, which
				// creates the file in the folder named by RELATIVE_PATH.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// insert returns null when the store refuses the row.
				if (uri == null)
					throw new IOException("Media store refused " + name);
				try {
					copy(in, resolver.openOutputStream(uri));
				} catch (IOException | RuntimeException e) {
					// No half-written sound is left behind.
					resolver.delete(uri, null, null);
					throw e;
				}
				return uri;
			}

			// Before Android 10 the file is written to the public folder, then registered by path;
			// an older row for the same path is removed first.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			String path = file.getAbsolutePath();
			// getContentUriForPath picks the internal or external audio table from where the path
			// lives.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			values.put(MediaStore.MediaColumns.DATA, path);
			Uri uri = resolver.insert(table, values);
			if (uri == null)
				throw new IOException("Media store refused " + path);
			return uri;
		} finally {
			in.close();
		}
	}

	/**
	 * Asset urls are relative to the playlist folder, e.g. folder "audio" and url "ep1.mp3" give
	 * "audio/ep1.mp3".
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		// Asset items are read from the app's assets, local items from the file path in url, and
		// everything else as an HTTP address.
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + '/' + item.url : item.url);
		if (item.isLocal())
			return new FileInputStream(item.url);
		HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		// Any status other than 200 fails before a file or media row is made.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
		return connection.getInputStream();
	}

	/**
	 * Closes out when done; in is left to the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			// Copies in 8 KB chunks until the end of the stream; a read error still closes out
			// through finally.
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}
}
