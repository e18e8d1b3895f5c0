/*
 * Persists a cache map sent in an intent, on the IntentService's worker thread. It turns the
 * AUDIO_CACHE parcel back into an AudioCacheMap, encodes its JSON as UTF-8 and replaces the
 * private file in one write. It broadcasts SAVED unless encoding or writing threw.
 * AudioCacheLoader reads the same format back.
 */
package com.mivorio.dev459376.app704211;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra as JSON (AudioCacheMap.toJson) into the app's
 * private file named by FILENAME, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev459376.app704211.extra.AUDIO_CACHE");
		String result = "com.mivorio.dev459376.app704211.AudioCacheSaver.broadcast.SAVED";
		try {
			// The JSON is fully built before the file is opened, so a JSONException leaves the
			// existing file untouched; once opened with MODE_PRIVATE the file is truncated and
			// overwritten.
			byte[] bytes = cache.toJson().getBytes("UTF-8");
			FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			result = "com.mivorio.dev459376.app704211.AudioCacheSaver.broadcast.ERROR";
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev459376.app704211.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
