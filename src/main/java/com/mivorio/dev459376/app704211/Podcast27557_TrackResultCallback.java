/*
 * Handles the track lookup result for one item on the podcast screen: it closes the progress
 * dialog, clears the pending load, fills the podcast's track fields from the result and the item,
 * and then opens the track info dialog. The item captured at construction decides the url and
 * duration shown, so a result always shows against the item it was requested for.
 */
package com.mivorio.dev459376.app704211;

final class Podcast27557_TrackResultCallback implements TrackResultCallback {
    final Podcast27557 podcast;
    final AudioItem item;

    Podcast27557_TrackResultCallback(Podcast27557 outer, AudioItem audioItem) {
        podcast = outer;
        item = audioItem;
    }

    @Override
    public final void onResult(PlaylistTrackResult result) {
        podcast.removeDialog(Podcast27557.DIALOG_GET_TRACK_INFO);
        Podcast27557.clearPendingLoad(podcast);
        podcast.trackUrl = item.url;
        // A null result still marks the track ready; title, artist and album become empty strings
        // so they are never null.
        if (result != null) {
            podcast.trackTitle = result.title;
            podcast.trackArtist = result.artist;
            podcast.trackAlbum = result.album;
        } else {
            podcast.trackTitle = "";
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
        }
        podcast.trackShoutcast = "";
        // URL and duration always come from the item, whatever the result holds.
        podcast.trackDuration = item.duration;
        Podcast27557.clearYearAndDescription(podcast);
        // Set before the track info dialog is shown, so the dialog sees a ready track.
        podcast.showingTrackInfo = true;
        Podcast27557.resetTrackInfoScroll(podcast);
        // Runs last, after every track field and the scroll reset are in place.
        podcast.showDialog(Podcast27557.DIALOG_TRACK_INFO);
    }
}
