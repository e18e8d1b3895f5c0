/*
 * Posted when a track info request fails; it leaves the track fields and showingTrackInfo
 * unchanged.
 */
package com.mivorio.dev459376.app704211;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast that track info could not be fetched.
 */
final class Podcast27557_TrackInfoErrorRunnable implements Runnable {
    final Podcast27557 podcast;

    Podcast27557_TrackInfoErrorRunnable(Podcast27557 outer) {
        podcast = outer;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast27557.DIALOG_GET_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
