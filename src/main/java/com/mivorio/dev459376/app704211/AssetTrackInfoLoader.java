/*
 * Reads track tags from a slice of an asset file. doInBackground points a MediaMetadataRetriever
 * at the descriptor's offset and length and hands it to TrackInfo.read, returning null when that
 * throws. onPostExecute then passes the result to the listener.
 */
package com.mivorio.dev459376.app704211;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled (uncompressed) asset. The descriptor is closed when done.
 */
public class AssetTrackInfoLoader extends BaseLoadTask<AssetFileDescriptor, TrackInfo> {
	private final BaseLoadTask.Listener listener;

	public AssetTrackInfoLoader(BaseLoadTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because the asset lies inside the package file; the
			// bare descriptor would read from the start of that file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Both closes run whether reading succeeded or threw, and each catches its own failure
			// so the second still runs.
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfoLoaded(info);
	}
}
