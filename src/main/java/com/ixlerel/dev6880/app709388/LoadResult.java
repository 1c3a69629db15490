package com.ixlerel.dev6880.app709388;

/**
 * A Shoutcast server's statistics, as its 7.html page gives them: CURRENT, STATUS (1: the source
 * is online), PEAK, MAX, UNIQUE (listeners), BITRATE (kbps) and the station's title.
 */
final class LoadResult {

    /**
     * Zeros and an empty title. A loaded result with the same values is still not empty(), because
     * callers compare by reference.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * 1 when the source is online, as the server sends STATUS.
     */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String stationName;

    LoadResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String stationName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.stationName = stationName;
    }

    /** The one "no statistics" result; callers compare with it by reference. */
    static LoadResult empty() {
        return EMPTY;
    }

    /** The title the server announces. */
    String getStationName() {
        return stationName;
    }
}
