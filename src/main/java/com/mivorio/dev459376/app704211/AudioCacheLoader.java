/*
 * Loads the saved cache map on the IntentService's worker thread and reports back by broadcast. It
 * reads the whole private file named by the FILENAME extra into memory and decodes it as UTF-8
 * JSON through AudioCacheMap.fromJson. It then broadcasts LOADED with the map or ERROR, always
 * echoing FILENAME so a receiver can match the answer to its request.
 */
package com.mivorio.dev459376.app704211;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote into the private file named by FILENAME and
 * answers LOADED with FILENAME and AUDIO_CACHE. A missing file loads a new empty map; a file that
 * cannot be read or parsed answers ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev459376.app704211.extra.FILENAME");
		AudioCacheMap cache;
		try {
			FileInputStream in = openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				// Reads in chunks of up to 4096 bytes until read returns -1; a 10000-byte file
				// takes reads of 4096, 4096 and 1808 bytes.
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				cache = AudioCacheMap.fromJson(bytes.toString("UTF-8"));
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// No saved file is not an error. FileNotFoundException is caught before IOException,
			// its parent, so it takes this branch and yields an empty map.
			cache = new AudioCacheMap();
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			// A null cache selects the ERROR action below and leaves out the AUDIO_CACHE extra; an
			// unknown status name fails valueOf and lands here as IllegalArgumentException.
			cache = null;
		}
		Intent broadcast = new Intent(cache != null
				? "com.mivorio.dev459376.app704211.AudioCacheLoader.broadcast.LOADED"
				: "com.mivorio.dev459376.app704211.AudioCacheLoader.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev459376.app704211.extra.FILENAME", filename);
		if (cache != null) {
			broadcast.putExtra("com.mivorio.dev459376.app704211.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(broadcast);
	}
}
