package com.brivario.nissasabyan;

/**
 * Told on the UI thread of the tags TrackInfoLoader read; null when the track has none.
 */
interface TrackInfoListener {
    /**
     * Null means the track has no tags, not that reading failed.
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
