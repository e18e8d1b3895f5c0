/*
 * A single-method callback that receives one PlaylistTrackResult.
 */
package com.mivorio.dev459376.app704211;

public interface TrackResultCallback {
	void onResult(PlaylistTrackResult result);
}
