/*
 * Runs a MediaMetadataRetriever over the url passed as the first parameter and hands the resulting
 * TrackInfo, or null on failure, to the listener in onPostExecute.
 */
package com.mivorio.dev459376.app704211;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an episode on the web, or of a local file when the url is a path.
 */
public class RemoteTrackInfoLoader extends BaseLoadTask<String, TrackInfo> {
	private final BaseLoadTask.Listener listener;

	public RemoteTrackInfoLoader(BaseLoadTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params) {
		String url = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The one-argument setDataSource takes a file path; web addresses need the headers form.
			if (URLUtil.isNetworkUrl(url))
				retriever.setDataSource(url, new HashMap<String, String>());
			else
				retriever.setDataSource(url);
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			// release runs after failures too, and it is declared to throw IOException.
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
