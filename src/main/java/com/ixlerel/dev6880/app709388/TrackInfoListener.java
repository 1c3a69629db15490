package com.ixlerel.dev6880.app709388;

/**
 * Receives, on the main thread, the tags FileInfoTask or UrlInfoTask read: null when the track
 * could not be read.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
