/*
 * Gives the track-info loaders one AsyncTask type to share, so a single field can hold and cancel
 * any of them, and a listener that receives the tags they read.
 */
package com.mivorio.dev459376.app704211;

import android.os.AsyncTask;

/**
 * Common base of the track-info loaders, so that one field can hold whichever load is running
 * and cancel it. P is what a loader is given (a url or an asset), R what it delivers.
 * Results are delivered in onPostExecute, on the main thread; a cancelled load delivers nothing.
 */
public abstract class BaseLoadTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * Receives the tags read from a file; null info means they could not be read.
	 */
	public interface Listener {
		void onTrackInfoLoaded(TrackInfo info);
	}
}
