/*
 * Every Podcast27557 field that it touches is written before showDialog, so the track info dialog
 * is built from this item's url and duration and from empty strings, never from the previous
 * track.
 */
package com.mivorio.dev459376.app704211;

/**
 * Fills the track fields from the item alone, with all metadata empty, then shows the track info
 * dialog as the result callback does.
 */
final class Podcast27557_EmptyTrackInfoRunnable implements Runnable {
    final Podcast27557 podcast;
    final AudioItem item;

    Podcast27557_EmptyTrackInfoRunnable(Podcast27557 outer, AudioItem audioItem) {
        podcast = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast27557.DIALOG_GET_TRACK_INFO);
        Podcast27557.clearPendingLoad(podcast);
        Podcast27557.resetTrackInfoScroll(podcast);
        podcast.trackUrl = item.url;
        podcast.trackTitle = "";
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackShoutcast = "";
        podcast.trackDuration = item.duration;
        Podcast27557.clearYearAndDescription(podcast);
        // Set before showDialog, so the dialog treats the track as ready.
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast27557.DIALOG_TRACK_INFO);
    }
}
