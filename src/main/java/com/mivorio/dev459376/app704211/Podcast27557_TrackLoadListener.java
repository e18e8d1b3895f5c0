/*
 * Binds one AudioItem to a fetcher callback, so loaded info reaches Podcast27557 paired with the
 * item that was requested.
 */
package com.mivorio.dev459376.app704211;

/**
 * Passes track info loaded for one AudioItem back to the podcast together with that item.
 */
final class Podcast27557_TrackLoadListener implements TrackInfoFetcher.TrackLoadListener {
    final Podcast27557 podcast;
    final AudioItem item;

    Podcast27557_TrackLoadListener(Podcast27557 outer, AudioItem audioItem) {
        podcast = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        // Passes the item given at construction, so the info stays tied to that item and not to
        // whatever is current now.
        Podcast27557.showLoadedTrackInfo(podcast, item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message in loadError; any other code is ignored.
        switch (code) {
            case -3:
            case -1:
                podcast.loadError = message;
        }
    }
}
